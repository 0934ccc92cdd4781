// Stand-in for the mtop SDK (mtopsdk, not on Maven Central): marker of the request and data
// objects of mtop calls.
package mtopsdk.mtop.domain;

public interface IMTOPDataObject {
}
