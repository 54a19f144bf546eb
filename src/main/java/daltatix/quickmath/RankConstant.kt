package daltatix.quickmath

/**
 * The world rank of each high score from 0 to 199: the share of players, in percent, whose best
 * score is that score or more, modelled as 100 * 0.95^score.
 */
fun getRankConstant() = DoubleArray(200) { score -> 100 * Math.pow(0.95, score.toDouble()) }
