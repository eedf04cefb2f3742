package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class HelpersTest {
    private static <T> Sequence<T> sequenceOf(List<T> items) {
        return items::iterator;
    }

    /** J18: SynchronizedLazy computes once, retries after a throw, and prints before init without computing. */
    @Test
    public void j18SynchronizedLazy() {
        int[] calls = {0};
        SynchronizedLazy<String> lazy = new SynchronizedLazy<>(() -> {
            if (++calls[0] == 1) {
                throw new IllegalStateException("first");
            }
            return "value";
        }, (byte) 0);
        assertEquals("Lazy value not initialized yet.", lazy.toString());
        try {
            lazy.getValue();
        } catch (IllegalStateException expected) {
            assertEquals("first", expected.getMessage());
        }
        assertEquals("value", lazy.getValue());
        assertEquals("value", lazy.getValue());
        assertEquals(2, calls[0]);
        assertEquals("value", lazy.toString());
    }

    @Test
    public void pairAndRangeEquality() {
        assertEquals(new Pair<>(2, "b"), new Pair<Object, Object>(2, "b"));
        assertEquals(67, new Pair<>(2, 5).hashCode());
        assertEquals("(null, x)", new Pair<>(null, "x").toString());
        assertNotEquals(new Pair<>(1, 2), new Pair<>(2, 1));

        assertTrue(new IntRange(5, 2).isEmpty());
        assertEquals(IntRange.getEMPTY(), new IntRange(5, 2));
        assertEquals(-1, new IntRange(5, 2).hashCode());
        assertEquals(new IntRange(1, 3), new IntRange(1, 3));
        assertNotEquals(new IntRange(1, 3), new IntRange(1, 4));
        assertEquals("1..3", new IntRange(1, 3).toString());
    }

    @Test
    public void stringSearches() {
        StringBuilder text = new StringBuilder("a.b.C");
        assertEquals(1, StringsKt.indexOfDot("a.b.C", 0));
        assertEquals(3, StringsKt.indexOfDot(text, 2));
        assertEquals(-1, StringsKt.indexOfDot(text, 4));
        assertEquals(1, StringsKt.indexOfDot(text, -5));
        assertEquals(2, StringsKt.indexOfString("a.b.C", "b.c", 0, true));
        assertEquals(-1, StringsKt.indexOfString("a.b.C", "b.c", 0, false));
        assertEquals(2, StringsKt.indexOfString(text, "b.C", 0, false));
        assertEquals(5, StringsKt.indexOfString(text, "", 5, false));
        assertTrue(StringsKt.contains(text, "B.c"));
        assertFalse(StringsKt.contains("a.b", "x"));
        assertTrue(StringsKt.regionMatchesAt("b.", text, 2, 2, false));
        assertFalse(StringsKt.regionMatchesAt("B.", text, 2, 2, false));
        assertTrue(StringsKt.regionMatchesAt("B.", text, 2, 2, true));
        assertFalse(StringsKt.regionMatchesAt("C.", text, 4, 2, true));
        assertTrue(StringsJvmKt.regionMatches("b.c", "a.b.C", 2, 3, true));
        assertFalse(StringsJvmKt.regionMatches("b.c", "a.b.C", 2, 3, false));
    }

    @Test
    public void findAnyOfAndSubstring() {
        FindAnyOf one = new FindAnyOf(Arrays.asList(","));
        assertEquals(new Pair<>(1, 1), one.invoke("a,b", 0));
        assertNull(one.invoke("a,b", 2));
        FindAnyOf several = new FindAnyOf(Arrays.asList("--", ";"));
        assertEquals(new Pair<>(1, 1), several.invoke("a;b--c", 0));
        assertEquals(new Pair<>(3, 2), several.invoke(new StringBuilder("a;b--c"), 2));
        assertNull(several.invoke("abc", 0));

        SubstringOfRange substring = new SubstringOfRange("abcdef");
        assertEquals("cde", substring.invoke(new IntRange(2, 4)));
        assertEquals("", substring.invoke(IntRange.getEMPTY()));
    }

    @Test
    public void sequencesAndCollections() throws Throwable {
        Sequence<Object> mapped = new TransformingSequence<>(sequenceOf(Arrays.asList(1, 2)), (Function1<Integer, Object>) i -> i * 10);
        Iterator<Object> iterator = mapped.iterator();
        assertEquals(10, iterator.next());
        assertEquals(20, iterator.next());
        assertFalse(iterator.hasNext());

        StringBuilder joined = SequencesKt.joinTo(sequenceOf(Arrays.<Object>asList("a", 'b', 3, null)), new StringBuilder(), ", ", "[", "]", "...");
        assertEquals("[a, b, 3, null]", joined.toString());

        Set<Integer> set = ArraysKt.toCollection(new Integer[] {3, 1, 3}, new LinkedHashSet<>());
        assertEquals(new ArrayList<>(Arrays.asList(3, 1)), new ArrayList<>(set));
    }

    /** FeedUrls' three tables: feed-ids out of enum order, two backup hosts, distinct tags. */
    @Test
    public void feedUrlTables() {
        assertEquals("https://newsfeed.example/feed?feed-id=5", FeedUrls.getFeedUrl(FeedUrls.FeedSource.GATEWAYPUNDIT));
        assertEquals("https://newsfeed.example/feed?feed-id=3", FeedUrls.getFeedUrl(FeedUrls.FeedSource.OANN));
        assertEquals("https://backup.newsfeed.example/feed?feed-id=6", FeedUrls.getBackupUrl(FeedUrls.FeedSource.DAILYWIRE));
        assertEquals("https://backup.newsmirror.example/gateway", FeedUrls.getBackupUrl(FeedUrls.FeedSource.GATEWAYPUNDIT));
        Collection<String> tags = new HashSet<>();
        for (FeedUrls.FeedSource source : FeedUrls.FeedSource.values()) {
            tags.add(FeedUrls.getSourceTag(source));
            assertTrue(FeedUrls.getFeedUrl(source).startsWith("https://newsfeed.example/"));
        }
        assertEquals(FeedUrls.FeedSource.values().length, tags.size());
        assertEquals("_fo", FeedUrls.getSourceTag(FeedUrls.FeedSource.FOX));
    }
}
