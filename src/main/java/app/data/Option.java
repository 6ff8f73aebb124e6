/*
 * Pairs a display label with a selected flag that starts false.
 */
package app.data;

public class Option {
    public String label;
    public boolean selected;

    public Option(String option){
        label = option;
    }
}
