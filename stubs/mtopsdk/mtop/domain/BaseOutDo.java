// Stand-in for the mtop SDK (mtopsdk, not on Maven Central): base of the response classes that
// an mtop answer is parsed into; each names the type of its "data" member.
package mtopsdk.mtop.domain;

public abstract class BaseOutDo {
    public abstract Object getData();
}
