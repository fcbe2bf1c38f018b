/**
 * Holds an origin point, flags, a visibility flag, back and front PathNode references, and the
 * Walker given at construction.
 */
public class NodeLink {
    short originX;
    boolean visible;
    short originY;
    short flags;
    PathNode backSprite;
    PathNode frontSprite;

    private final Walker config;

    public NodeLink(Walker config) {
        this.config = config;
    }
}
