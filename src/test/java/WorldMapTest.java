import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 8: new game, the world map's walker between regions, a region entered; Walker.buildPath over /bin/100.dat. */
public class WorldMapTest {
    /** An arrow key, then the walk to its end: the walker stands on the region's node. */
    static void walk(int key, int region) throws Exception {
        Walker walker = GameHarness.menu().mapState;
        PathNode from = walker.getNode(Walker.currentIndex), to = walker.getNode(GameHarness.menu().regions[region].nodeId);
        GameHarness.press(key);
        assertFalse("walking", walker.idle);
        int dx = Math.abs(walker.curX - to.x) + Math.abs(walker.curY - to.y);
        int total = Math.abs(from.x - to.x) + Math.abs(from.y - to.y);
        assertTrue("mid-walk " + dx + " of " + total, dx > 0 && dx < total);
        assertTrue(GameHarness.until(GameHarness::onMap, 100));
        assertEquals(region, Walker.selectedRegion);
        assertEquals(to.x, walker.curX);
        assertEquals(to.y, walker.curY);
    }

    @Test
    public void newGameWalksThreeRegionsAndEntersABattleRegion() throws Exception {
        GameHarness.toTitle();
        GameHarness.press(GameHarness.UP); // the title opens on entry 1
        assertEquals(0, GameRenderer.cursor);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("world map", GameHarness.until(GameHarness::onMap, 300));
        assertEquals(0, GameRenderer.currentMission);
        assertEquals(17, GameHarness.menu().regions.length);
        assertEquals(1, Walker.currentIndex);
        assertEquals(1, Walker.selectedRegion);

        walk(GameHarness.DOWN, 2);
        walk(GameHarness.RIGHT, 3);
        // up from 3 is region 9 (state 4), right has no neighbour: the walker stays
        for (int key : new int[] {GameHarness.UP, GameHarness.RIGHT}) {
            GameHarness.press(key);
            assertTrue(GameHarness.menu().mapState.idle);
            assertEquals(3, Walker.selectedRegion);
            assertEquals(GameHarness.menu().regions[3].nodeId, Walker.currentIndex);
        }
        walk(GameHarness.LEFT, 2);

        // -7 on the map: the party list; -7 there: the map
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(2, GameRenderer.state);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue(GameHarness.until(GameHarness::onMap, 50));
        // -6 opens the region, -7 closes it
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(1, GameRenderer.state);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(0, GameRenderer.state);

        // region 2 (mission 0): -6 -6 opens the party list before the battle, its last row (War) starts it
        GameHarness.press(GameHarness.LEFT_SOFT, 2);
        assertTrue(GameHarness.until(() -> GameRenderer.state == 2 && GameRenderer.actionState == 1, 200));
        assertEquals(0, GameRenderer.currentMission);
        assertEquals(7, GameHarness.menu().menuLayout[GameHarness.menu().menuLayout.length - 1]);
        GameHarness.war();
        assertEquals(2, GameHarness.monsters(100)); // Slimes
    }

    static int[] route(Walker walker) {
        int[] nodes = new int[walker.route.size()];
        for (int i = 0; i < nodes.length; i++) {
            PathNode node = (PathNode) walker.route.elementAt(i);
            nodes[i] = node == null ? -1 : node.index;
        }
        return nodes;
    }

    /** Builds the route from `from` to `to` and follows it to its end; returns the route built. */
    static int[] travel(Walker walker, int from, int to) {
        walker.setTarget(from);
        walker.buildPath(to);
        int[] nodes = route(walker);
        for (int i = 0; i < 1000 && !walker.idle; i++) {
            walker.followPath();
        }
        assertTrue(walker.idle);
        assertTrue(walker.route.isEmpty());
        for (Object link : walker.edges) {
            assertFalse(((NodeLink) link).visible);
        }
        return nodes;
    }

    static void at(Walker walker, int node) {
        assertEquals(walker.getNode(node).x, walker.curX);
        assertEquals(walker.getNode(node).y, walker.curY);
    }

    @Test
    public void buildPathOverTheWorldPath() throws Exception {
        GameHarness.start();
        assertTrue(GameHarness.until(() -> GameRenderer.spriteSheet != null, 200));
        int saved = Walker.currentIndex;
        try {
            Walker walker = new Walker(306, 306);
            walker.loadPath(100);
            // route found: across the map, past the 2-3-4-5 loop, each step one link
            assertArrayEquals(new int[] {0, 1, 2, 5, 12, 13, 14, 16}, travel(walker, 0, 16));
            at(walker, 16);
            assertEquals(16, Walker.currentIndex);
            // start equal to target: no step, whether the search ends at once (5) or goes through every link (1)
            travel(walker, 5, 5);
            at(walker, 5);
            travel(walker, 1, 1);
            at(walker, 1);
            // no route: region 10 hangs on region 9 alone; without that link the walker stays
            for (int i = 0; i < walker.edges.size(); i++) {
                NodeLink link = (NodeLink) walker.edges.elementAt(i);
                if (link.frontSprite.index == 10) {
                    walker.edges.removeElementAt(i);
                }
            }
            assertEquals(0, travel(walker, 3, 10).length);
            at(walker, 3);
        } finally {
            Walker.currentIndex = saved;
        }
    }
}
