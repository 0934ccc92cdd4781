/*
 * Plain holder for an employee's directory fields with a JSON round trip. toJson writes every
 * field under a key matching its name, and fromJson reads the same keys back.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class EmployeeInfo {
    public String empId;// employeeNumber
    public String depDesc;//部门Dep
    public String lastName;//姓名nameCn
    public String email; //邮箱
    public String extensionPhone; //办公电话
    public String cellphone;  //手机号
    public String location;
    public String jobDesc;
    public String supervisorName;
    public String nickNameCn;


    /**
     * Returns null if building the object throws. JSONObject.put removes a key whose value is
     * null, so unset fields are left out of the output.
     */
    public String toJson() {
        String json = null;
        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put("empId", empId);
            object.put("depDesc", depDesc);
            object.put("lastName", lastName);
            object.put("email", email);
            object.put("extensionPhone", extensionPhone);
            object.put("cellphone", cellphone);
            object.put("location", location);
            object.put("jobDesc", jobDesc);
            object.put("supervisorName", supervisorName);
            object.put("nickNameCn", nickNameCn);

            json = object.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }



    /**
     * A null string leaves every field unchanged. Malformed JSON throws in the constructor before
     * any assignment, so it is logged and also changes nothing. optString turns a missing key into
     * an empty string, so after a successful parse no field is null.
     */
    public void fromJson(String json) {
        if (json == null)
            return;

        JSONObject object;
        try {
            object = new JSONObject(json);
            empId = object.optString("empId");
            depDesc = object.optString("depDesc");
            lastName = object.optString("lastName");
            email = object.optString("email");
            extensionPhone = object.optString("extensionPhone");
            cellphone = object.optString("cellphone");
            location = object.optString("location");
            jobDesc = object.optString("jobDesc");
            supervisorName = object.optString("supervisorName");
            nickNameCn = object.optString("nickNameCn");


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

   
	
}
