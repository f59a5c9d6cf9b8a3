/*
 * Single-method contract mapping one String to another; usable as a lambda.
 */
package elnonix;

public interface StringTransformer {
   public String transform(String input);
}
