package jp.co.valrarel.digtaiwan.sqlite.model;

/**
 * Article row. An external article's url is an absolute address opened outside the app; an
 * internal one is a page path relative to the html base.
 */
public class Article {

    private int id;
    private String title;
    private String url;
    private int external;

    public Article(int id, String title, String url, int external) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.external = external;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Any non-zero value of the external column counts as external.
     */
    public boolean isExternal() {
        return external != 0;
    }
}
