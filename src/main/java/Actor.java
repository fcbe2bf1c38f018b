/**
 * Holds one actor's position, end point, direction, timers and animation frame, plus a static
 * neighbours table shared by all instances. Drawing hands position, end point, direction and the
 * current frame to GameRenderer.drawAnimatedFrame and stores the frame it returns, so the
 * animation carries on from one call to the next.
 */
public class Actor {
    public short id;
    public byte kind;
    public byte state;
    public short endX;
    public short endY;
    public short[] targetPos = new short[2];
    public short[] target = new short[2];
    byte flags;
    byte direction;
    int x;
    int y;
    short timer;
    // Walker node the region stands on, set by Walker.findNode
    short nodeId;
    byte serviceType;
    short eventId;
    short shopIndex;
    int frame;
    // Four neighbour indices per entry, -1 where there is none
    static byte[][] neighbours = {new byte[]{-1, 1, -1, -1}, new byte[]{0, 2, 6, -1}, new byte[]{1, 5, 8, 3}, new byte[]{9, 4, 2, -1}, new byte[]{3, 5, 5, -1}, new byte[]{2, 12, 11, 4}, new byte[]{7, 1, -1, 1}, new byte[]{-1, 6, -1, -1}, new byte[]{-1, -1, -1, 2}, new byte[]{10, 3, -1, 10}, new byte[]{-1, -1, 9, -1}, new byte[]{-1, -1, -1, 5}, new byte[]{5, 13, -1, -1}, new byte[]{12, -1, 14, 12}, new byte[]{15, -1, 16, 13}, new byte[]{-1, 14, -1, 14}, new byte[]{-1, -1, -1, 14}};

    void draw() {
        // The returned frame replaces the stored one, so each call continues from where the
        // previous one stopped.
        this.frame = GameRenderer.drawAnimatedFrame(this.x, this.y, this.endX, this.endY, this.direction, this.frame, false);
    }
}
