/*
 * A plain record for one tracked event: either a screen track with empty category, label and
 * value, or an action that carries all three. The kind is held in is_action, which the upload code
 * sends unchanged.
 */
package pt.taltero.mvtracking;

class MVTrack {
    public int id;
    public String action_id;
    public String ref_id = "";
    public String date;
    public String category;
    public String label;
    public String value;

    int is_action = 0; //0 - track | 1 - action

    public MVTrack(int id, String action_id, String ref_id, String date, //action
                   String category, String label, String value) {
        this.id = id;
        this.action_id = action_id;
        this.ref_id = ref_id;
        this.date = date;

        this.category = category;
        this.label = label;
        this.value = value;

        this.is_action = 1;
    }

    public MVTrack(int id, String action_id, String ref_id, String date) { //track
        this.id = id;
        this.action_id = action_id;
        this.ref_id = ref_id;
        this.date = date;

        this.category = "";
        this.label = "";
        this.value = "";

        this.is_action = 0;
    }

    /**
     * Used when rebuilding rows read from the database, where is_action arrives as text.
     * Integer.parseInt throws NumberFormatException if that text is null or not a number.
     */
    public MVTrack(int id, String action_id, String ref_id, String date,
                   String category, String label, String value, String is_action_s) {
        this.id = id;
        this.action_id = action_id;
        this.ref_id = ref_id;
        this.date = date;

        this.category = category;
        this.label = label;
        this.value = value;

        this.is_action = Integer.parseInt(is_action_s);
    }
}
