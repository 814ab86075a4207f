/*
 * ActiveAndroid model for a stored alert in the Alert table, identified by a unique alert guid.
 * Rows are soft-deleted through the deleted flag. The listing query hides those rows and returns
 * the newest first. The lookup fetches one alert by guid.
 */
package com.belbevik.currenseek.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;
import java.util.List;

@Table(name = "Alert")
public class Alert extends Model {
    @Column(name = "deleted")
    public Boolean deleted;
    @Column(name = "matched")
    public Boolean matched;
    @Column(name = "i_have", notNull = true)
    public Boolean iHave;

    @Column(name = "amount", notNull = true)
    public Double amount;
    @Column(name = "to_amount")
    public Double toAmount;

    @Column(name = "rate", notNull = true)
    public Double rate;

    @Column(name = "from_currency", notNull = true)
    public String fromCurrency;
    @Column(name = "to_currency", notNull = true)
    public String toCurrency;

    @Column(name = "deadline", notNull = true)
    public Date deadline;
    @Column(name = "name")
    public String name;
    @Column(name = "created_on")
    public Date createdOn;

    @Column(name = "location")
    public String location;
    @Column(name = "latitude")
    public Float latitude;
    @Column(name = "longitude")
    public Float longitude;
    /**
     * This field has no Column annotation, so it is never persisted and is null on every alert
     * loaded from the database.
     */
    public LatLng latLng;

    @Column(name = "distance")
    public Double distance;


    /**
     * A duplicate guid makes SQLite ignore the conflicting insert, so the row already stored is
     * kept unchanged.
     */
    @Column(name = "alert_guid", notNull = true, unique = true, onUniqueConflict = Column.ConflictAction.IGNORE)
    public String alertGuid;

    /**
     * The flags start as false rather than null, so new rows are stored as 0 and match the deleted
     * = 0 filter; a NULL column would not match it.
     */
    public Alert() {
        deleted = false;
        matched = false;
    }

    public static List<Alert> getAlerts() {
        // Boolean columns are stored as integers, so deleted = 0 keeps non-deleted rows, ordered
        // with the most recently created first.
        return new Select().from(Alert.class).where("Alert.deleted = 0").orderBy("created_on desc").execute();
    }

    public static Alert getByUUID(String uuid){
        // Returns null when no row has this guid.
        return new Select().from(Alert.class).where("Alert.alert_guid = ?",uuid).executeSingle();
    }
}
