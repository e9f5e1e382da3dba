/*
 * Holds one news entry as an HTML title, HTML full text and an image URL. The three-argument
 * constructor sets them, and the getters return them unchanged for the adapter to convert.
 */
package jaldarex.ukie;

public class DevelopersList_News {

    private Integer number_chart;
    private String rate_chart;
    private String text;
    private String full_text;
    private String img_url;
    private String url_musik_chart;

    public DevelopersList_News(String text, String full_text) {
    }

    public String getText_news() {
        return text;
    }
    public String getFull_news() {
        return full_text;
    }
    public String getImg_url() {
        return img_url;
    }



    public DevelopersList_News(String text, String full_text, String url) {
        this.text = text;
        this.full_text = full_text;
        this.img_url = url;

    }
}
