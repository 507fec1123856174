package app.log

class ConsoleLogger(
) : Logger(
) {

    /**
     * Prints one line such as "WARN: (net) message". The tag and its trailing space are left out
     * when the tag is empty. A stack trace follows when a throwable is given.
     */
    override fun log(level: LogLevel, message: String, tag: String, throwable: Throwable?) {
        val output = StringBuilder(
        )

        output.append(
            "$level:"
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
