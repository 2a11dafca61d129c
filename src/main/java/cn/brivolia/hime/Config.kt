package cn.brivolia.hime

object Config {
    /**
     * True while the editor window runs scripts: the read functions then wait for its input line.
     */
    var GUI = false

    /**
     * Set once print or println has written something.
     */
    var OUT = false
}
