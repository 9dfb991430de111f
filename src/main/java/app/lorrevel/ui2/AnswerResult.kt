package app.lorrevel.ui2

import cn.zilvbaoapp.android.R

/**
 * The sound cues of the quiz and the showcase: each names the raw sound it plays and its volume.
 * SoundEffects loads one sample per entry and plays them by enum.
 */
enum class AnswerResult(@JvmField val soundRes: Int, @JvmField val volume: Float) {
    TAP(R.raw.answer_tap, 0.35f),
    POP(R.raw.answer_pop, 0.6f),
    BUBBLE(R.raw.answer_bubble, 0.6f),
    CHIME(R.raw.answer_chime, 0.7f),
    WHOOSH(R.raw.answer_whoosh, 0.55f),
    LOCK(R.raw.answer_lock, 0.7f),
    LEVEL(R.raw.answer_level, 0.6f),
    ENERGY(R.raw.answer_energy, 0.7f),
    CORRECT(R.raw.answer_correct, 0.8f),
    WRONG(R.raw.answer_wrong, 0.8f),
    REWARD(R.raw.answer_reward, 0.9f),
}
