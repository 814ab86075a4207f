/*
 * ActiveAndroid model for an exchange branch, keyed by a unique branch id. Branches are built from
 * a JSON branch object, and fromJson also saves the result. Lookup by branch id ignores case. A
 * new branch starts with booked set to false.
 */
package com.belbevik.currenseek.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch extends Model {

    /**
     * A duplicate branch id makes SQLite ignore the conflicting insert, so the first stored row is
     * kept.
     */
    @Column(name = "branch_id", notNull = true, unique = true, onUniqueConflict = Column.ConflictAction.IGNORE)
    public String branchId;
    @Column(name = "name")
    public String name;
    @Column(name = "logo")
    public String logo;
    @Column(name = "latitude")
    public Double latitude;
    @Column(name = "longitude")
    public Double longitude;
    @Column(name = "phone")
    public String phone;

    @Column(name = "booked")
    public Boolean booked;

    /**
     * ActiveAndroid builds loaded rows through this constructor; booked starts false rather than
     * null.
     */
    public Branch() {
        booked = false;
    }

    /**
     * Fields are filled in order until the first failure. For example, a missing "telephone"
     * leaves only phone null, while a missing "id" leaves every field but booked null.
     */
    public Branch(JSONObject branch) {
        booked = false;

        try {
            // The numeric id is stored as text, so 7 becomes "7".
            this.branchId = String.valueOf(branch.getInt("id"));
            this.name = branch.getString("name");
            // Coordinates arrive as strings. A non-numeric value throws NumberFormatException,
            // which is handled like a missing key.
            this.latitude = Double.parseDouble(branch.getString("latitude"));
            this.longitude = Double.parseDouble(branch.getString("longitude"));
            this.phone = branch.getString("telephone");


        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public static Branch getByBranchId(String branchId) {
        // COLLATE NOCASE makes the comparison case-insensitive. Returns null when there is no
        // match.
        return new Select().from(Branch.class).where("branch_id = ? COLLATE NOCASE", branchId).executeSingle();
    }

    public static Branch fromJson(JSONObject data) {

        // The branch is saved even if parsing stopped early, so some of its fields may be null.
        Branch branch = new Branch(data);
        branch.save();
        return branch;
    }

}
