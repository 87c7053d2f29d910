/*
 * Binds the shared emphasis handling in EmphasisDelimiter to the '_' character.
 */
package markdown.emphasis;

public class UnderscoreDelimiter extends EmphasisDelimiter {
    public UnderscoreDelimiter() {super('_');}
}
