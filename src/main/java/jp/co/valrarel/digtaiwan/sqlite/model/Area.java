/*
 * Keeps one area as values fixed by the constructor; only getters follow, so an instance never
 * changes once built.
 */
package jp.co.valrarel.digtaiwan.sqlite.model;

/**
 * Area row of app6_area: its id, display name and centre.
 */
public class Area {

    private int id;
    private String name;
    /**
     * Stored as float, about seven significant digits, so 121.5654 survives but further decimals
     * round.
     */
    private float latitude;
    private float longitude;

    public Area(int id, String name, float latitude, float longitude) {
        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }
}
