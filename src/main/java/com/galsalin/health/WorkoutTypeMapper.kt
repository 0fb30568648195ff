package com.galsalin.health

/** Maps exercise type codes to workout type names; unknown codes map to "OTHER". */
object WorkoutTypeMapper {
    /**
     * Several codes share one name (10, 13, 26 and 36 are all "FITNESS"; 38 and 52 are both
     * "HOCKEY"; 59 and 80 are both "WATER_SPORTS"), so this mapping cannot be reversed.
     */
    fun stringForExerciseType(type: Int): String = when (type) {
        2 -> "BADMINTON"
        4 -> "BASEBALL"
        5 -> "BASKETBALL"
        8,
        9 -> "CYCLING"
        10 -> "FITNESS"
        11,
        44 -> "MARTIAL_ARTS"
        13,
        36 -> "FITNESS"
        14 -> "CRICKET"
        16 -> "DANCE"
        25 -> "ELLIPTICAL"
        26 -> "FITNESS"
        27 -> "FENCING"
        28 -> "AMERICAN_FOOTBALL"
        29 -> "AUSTRALIAN_FOOTBALL"
        // Codes 31 and 47 give the same "OTHER" as the else branch.
        31 -> "OTHER"
        32 -> "GOLF"
        33 -> "MIND_AND_BODY"
        34 -> "GYMNASTICS"
        35 -> "HANDBALL"
        37 -> "HIKING"
        38 -> "HOCKEY"
        39 -> "SKATING_SPORTS"
        46 -> "PADDLE_SPORTS"
        47 -> "OTHER"
        48 -> "PILATES"
        50 -> "RACQUETBALL"
        51 -> "CLIMBING"
        52 -> "HOCKEY"
        53,
        54 -> "ROWING"
        55 -> "RUGBY"
        56 -> "RUNNING"
        57 -> "INDOOR_RUNNING"
        58 -> "SAILING"
        59 -> "WATER_SPORTS"
        60 -> "SKATING_SPORTS"
        61 -> "DOWNHILL_SKIING"
        62 -> "SNOWBOARDING"
        63 -> "SNOW_SPORTS"
        64 -> "SOCCER"
        65 -> "SOFTBALL"
        66 -> "SQUASH"
        68,
        69 -> "STAIR_CLIMBING"
        70,
        81 -> "STRENGTH_TRAINING"
        71 -> "FLEXIBILITY"
        72 -> "SURFING_SPORTS"
        73,
        74 -> "SWIMMING"
        75 -> "TABLE_TENNIS"
        76 -> "TENNIS"
        78 -> "VOLLEYBALL"
        79 -> "WALKING"
        80 -> "WATER_SPORTS"
        82 -> "INDOOR_WALKING"
        83 -> "YOGA"
        else -> "OTHER"
    }
}
