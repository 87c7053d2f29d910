/*
 * Binds the shared emphasis handling in EmphasisDelimiter to the '*' character.
 */
package markdown.emphasis;

public class AsteriskDelimiter extends EmphasisDelimiter {
    public AsteriskDelimiter() {
        super('*');
    }
}
