/*
 * Holds a section's title and its expanded flag. The flag starts false, so every section begins
 * collapsed until toggleHeader flips it.
 */
package app.approvals;

public final class SectionHeader {

    private String title;
    private boolean expanded;


    public SectionHeader(String title) {
        super();
        this.title = title;
    }

    /**
     * @return The expanded
     */
    public final boolean isExpanded() {
        return expanded;
    }

    /**
     * @return The title
     */
    public final String getTitle() {
        return title;
    }

    public final void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
