package app.log

import co.touchlab.kermit.LogWriter
import co.touchlab.kermit.Severity

class ConsoleLogger(
) : LogWriter(
) {

    /**
     * Prints one line such as "Warn: (net) message". The tag and its trailing space are left out
     * when the tag is empty. A stack trace follows when a throwable is given.
     */
    override fun log(severity: Severity, message: String, tag: String, throwable: Throwable?) {
        val output = StringBuilder(
        )

        output.append(
            "$severity:"
        )
        output.append(
            " "
        )


        if (tag.isNotEmpty(
            )) {
            output.append(
                "($tag)"
            )
            output.append(
                " "
            )
        }
        output.append(
            message
        )

        println(
            output.toString(
            )
        )

        throwable?.printStackTrace(
        )
    }
}
