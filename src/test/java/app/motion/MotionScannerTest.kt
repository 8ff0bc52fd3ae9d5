package app.motion

import org.junit.Assert.assertEquals
import org.junit.Test

class MotionScannerTest {
    private fun motion(n: Int, peaks: Map<Int, Double>) = List(n) { peaks[it] ?: 0.1 }
    private fun times(n: Int) = List(n) { it * 150 }

    @Test
    fun candidatesAreStrongPeaksApartWithClippedWindows() {
        // Below the threshold (mean + 0.8 deviation) nothing is a peak.
        assertEquals(emptyList<MotionScanner.Cand>(), MotionScanner.selectCandidates(motion(20, emptyMap()), times(20), 3000, 3000, 1000, 1500))

        // 1800 lies within 1500 ms of the stronger 1500, and 7500 is the third: both dropped.
        val peaks = motion(60, mapOf(10 to 0.9, 12 to 0.8, 30 to 0.7, 50 to 0.6))
        assertEquals(
            listOf(MotionScanner.Cand(500, 3000, 1500, 0.9), MotionScanner.Cand(3500, 6000, 4500, 0.7)),
            MotionScanner.selectCandidates(peaks, times(60), 9000, 3000, 1000, 1500),
        )

        // Windows start at 0 at the earliest, end at the video's end (unknown: last time + 150) and
        // last maxWindowMs at most.
        val edges = motion(20, mapOf(1 to 0.9, 18 to 0.8))
        assertEquals(
            listOf(MotionScanner.Cand(0, 1500, 150, 0.9), MotionScanner.Cand(1700, 3000, 2700, 0.8)),
            MotionScanner.selectCandidates(edges, times(20), 0, 1500, 1000, 1500),
        )
    }
}
