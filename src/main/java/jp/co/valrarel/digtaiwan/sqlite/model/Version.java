package jp.co.valrarel.digtaiwan.sqlite.model;

/**
 * Version row of app6_version. fileName names the database file the row describes, and value is
 * the version of that file's data.
 */
public class Version {

    private int id;
    private String name;
    private String fileName;
    private int value;
    private String updateDate;

    public Version(int id, String name, String fileName, int value, String updateDate) {
        this.id = id;
        this.name = name;
        this.fileName = fileName;
        this.value = value;
        this.updateDate = updateDate;
    }

    public String getFileName() {
        return fileName;
    }

    public int getValue() {
        return value;
    }
}
