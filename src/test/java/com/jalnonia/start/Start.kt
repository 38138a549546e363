/*
 * JUnit entry that runs one script through a Driver and prints its transcript.
 */
package com.jalnonia.start

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The program's start: `mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dscript=FILE`
 * runs the script FILE (or standard input when no script is given) through [Driver] and prints
 * the transcript.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val path = System.getProperty("script")
        // An empty or "-" script path reads standard input.
        val script = if (path.isNullOrEmpty() || path == "-") System.`in`.bufferedReader().readText() else File(path).readText()
        val d = Driver()
        try {
            // The first status shows the screen right after boot; finally closes the driver even
            // when the script throws.
            println(d.status())
            print(d.run(script))
        } finally { d.close() }
    }
}
