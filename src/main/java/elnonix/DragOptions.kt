package elnonix

/** The direction of a swipe, scroll or drag. */
enum class DragOptions {
    UP,
    DOWN,
    LEFT,
    RIGHT,
}
