package pt.taltero.medikids.models;

/**
 * One entry of the advice and tips lists. description is the file name of its page under
 * assets/html/.
 */
public class Advice {

    private int id;
    private String title, description;

    public Advice(int id, String title, String description) {
        this.id = id;
        this.title = title;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
