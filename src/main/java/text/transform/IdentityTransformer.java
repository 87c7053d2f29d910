/*
 * A Transformer that returns its input unchanged, null included.
 */
package text.transform;

public class IdentityTransformer implements Transformer {

    @Override
    public String transform(String input) {
        return input;
    }
}
