/*
 * Selects which kind of search a tapped search text row opens.
 */
package app.search;

public enum SearchType {
   TYPE,
   CATEGORY
}
