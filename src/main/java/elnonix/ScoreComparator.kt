/*
 * Orders nodes ascending by their frame's score, compared through compareValues.
 */
package elnonix

class ScoreComparator : Comparator<IosWdaNode> {
  override fun compare(a: IosWdaNode, b: IosWdaNode) = compareValues(a.frame.score(), b.frame.score())
}
