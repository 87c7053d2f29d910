/*
 * Pairs emphasis delimiter runs and wraps the nodes between them. getUseCount decides how many
 * characters an opener and closer consume. process moves the sibling nodes between them into a new
 * node inserted after the opener.
 */
package markdown.emphasis;

import markdown.delimiter.DelimiterProcessor;
import markdown.delimiter.DelimiterRun;
import markdown.node.EmphasisNode;
import markdown.node.Node;
import markdown.node.ParentNode;
import markdown.node.StrongNode;

public abstract class EmphasisDelimiter implements DelimiterProcessor {

    private final char delimiterChar;

    protected EmphasisDelimiter(char delimiterChar) {
        this.delimiterChar = delimiterChar;
    }

    @Override
    public int getUseCount(DelimiterRun opener, DelimiterRun closer) {
        // Rule of 3: runs that can both open and close may not pair when their lengths sum to a multiple of 3,
        // unless both lengths are multiples of 3
        if (!(opener.canClose() || closer.canOpen()) || (opener.originalLength() + closer.originalLength()) % 3 != 0
                || (opener.originalLength() % 3 == 0 && closer.originalLength() % 3 == 0)) {
            // Reached unless one of the two flags holds and the original lengths sum to a multiple
            // of 3 without both being multiples of 3. For example, lengths 1 and 2 with
            // opener.canClose() return 0, while lengths 3 and 3 pair. Otherwise two runs of 2 or
            // more use 2, and anything else uses 1.
            if (opener.length() >= 2 && closer.length() >= 2) {
                return 2;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    @Override
    public char getCharacter() {
        return delimiterChar;
    }

    @Override
    public void process(ParentNode opener, ParentNode closer, int useCount) {
        Node emphasis;
        String content = String.valueOf(getDelimiterChar());
        if (useCount == 1) {
            emphasis = new EmphasisNode(content);
        } else {
            emphasis = new StrongNode(content + content);
        }

        // next is saved before appendChild because moving a node changes its sibling links. The
        // walk stops at the closer or at the end of the list.
        Node node = opener.getNext();
        while (node != null && node != closer) {
            Node next = node.getNext();
            emphasis.appendChild(node);
            node = next;
        }
        opener.insertAfter(emphasis);
    }

    @Override
    public int getLength() {
        return 1;
    }

    @Override
    public char getDelimiterChar() {
        return delimiterChar;
    }
}
