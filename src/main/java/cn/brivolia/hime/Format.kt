package cn.brivolia.hime

object Format {
    /**
     * Lexer reads on from one line into the next with no separator, and keeps tabs inside words,
     * so line breaks and tabs become spaces.
     */
    fun format(text: String): String = text.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ').replace('\t', ' ')
}
