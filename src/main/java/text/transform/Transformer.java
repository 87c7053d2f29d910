/*
 * Contract for turning one string into another in a single call.
 */
package text.transform;

public interface Transformer {

    String transform(String input);
}
