/*
 * Immutable pair of an int type and a string value.
 */
package unnamed;

public class DegradeInfo {
	private int type;
	private String value;
	
	public DegradeInfo(int type,String value){
		this.type = type;
		this.value = value;
	}

	public int getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
