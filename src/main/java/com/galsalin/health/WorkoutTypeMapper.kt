/*
 * Turns Health Connect exercise-type integer constants into uppercase category names with one
 * stateless when expression, so the same input always gives the same output. The names do not
 * always follow the constant names: dancing becomes "DANCE" and rock climbing becomes "CLIMBING".
 * Some pairs that differ only by indoor or machine use are merged, while others are kept apart.
 * For example, EXERCISE_TYPE_SWIMMING_POOL gives "SWIMMING", and any code not listed, including
 * constants added to the library later, gives "OTHER".
 */
package com.galsalin.health

import androidx.health.connect.client.records.ExerciseSessionRecord

/** Maps exercise type codes to workout type names; unknown codes map to "OTHER". */
object WorkoutTypeMapper {
    /**
     * Several types share one name (boot camp, calisthenics, exercise class and HIIT are all
     * "FITNESS"; ice and roller hockey are both "HOCKEY"; scuba diving and water polo are both
     * "WATER_SPORTS"), so this mapping cannot be reversed.
     */
    fun stringForExerciseType(type: Int): String = when (type) {
        ExerciseSessionRecord.EXERCISE_TYPE_BADMINTON -> "BADMINTON"
        ExerciseSessionRecord.EXERCISE_TYPE_BASEBALL -> "BASEBALL"
        ExerciseSessionRecord.EXERCISE_TYPE_BASKETBALL -> "BASKETBALL"
        // Outdoor and stationary biking are both "CYCLING", so indoor rides cannot be told apart
        // here, unlike running.
        ExerciseSessionRecord.EXERCISE_TYPE_BIKING,
        ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY -> "CYCLING"
        ExerciseSessionRecord.EXERCISE_TYPE_BOOT_CAMP -> "FITNESS"
        // Boxing and martial arts share one name.
        ExerciseSessionRecord.EXERCISE_TYPE_BOXING,
        ExerciseSessionRecord.EXERCISE_TYPE_MARTIAL_ARTS -> "MARTIAL_ARTS"
        ExerciseSessionRecord.EXERCISE_TYPE_CALISTHENICS,
        ExerciseSessionRecord.EXERCISE_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING -> "FITNESS"
        ExerciseSessionRecord.EXERCISE_TYPE_CRICKET -> "CRICKET"
        // The returned name is "DANCE", not the constant's "DANCING".
        ExerciseSessionRecord.EXERCISE_TYPE_DANCING -> "DANCE"
        ExerciseSessionRecord.EXERCISE_TYPE_ELLIPTICAL -> "ELLIPTICAL"
        ExerciseSessionRecord.EXERCISE_TYPE_EXERCISE_CLASS -> "FITNESS"
        ExerciseSessionRecord.EXERCISE_TYPE_FENCING -> "FENCING"
        ExerciseSessionRecord.EXERCISE_TYPE_FOOTBALL_AMERICAN -> "AMERICAN_FOOTBALL"
        ExerciseSessionRecord.EXERCISE_TYPE_FOOTBALL_AUSTRALIAN -> "AUSTRALIAN_FOOTBALL"
        // Frisbee and paragliding give the same "OTHER" as the else branch.
        ExerciseSessionRecord.EXERCISE_TYPE_FRISBEE_DISC -> "OTHER"
        ExerciseSessionRecord.EXERCISE_TYPE_GOLF -> "GOLF"
        // Guided breathing is the only mind-and-body code listed; yoga and pilates keep their own
        // names.
        ExerciseSessionRecord.EXERCISE_TYPE_GUIDED_BREATHING -> "MIND_AND_BODY"
        ExerciseSessionRecord.EXERCISE_TYPE_GYMNASTICS -> "GYMNASTICS"
        ExerciseSessionRecord.EXERCISE_TYPE_HANDBALL -> "HANDBALL"
        ExerciseSessionRecord.EXERCISE_TYPE_HIKING -> "HIKING"
        ExerciseSessionRecord.EXERCISE_TYPE_ICE_HOCKEY -> "HOCKEY"
        // Ice skating and general skating both map to "SKATING_SPORTS".
        ExerciseSessionRecord.EXERCISE_TYPE_ICE_SKATING -> "SKATING_SPORTS"
        ExerciseSessionRecord.EXERCISE_TYPE_PADDLING -> "PADDLE_SPORTS"
        ExerciseSessionRecord.EXERCISE_TYPE_PARAGLIDING -> "OTHER"
        ExerciseSessionRecord.EXERCISE_TYPE_PILATES -> "PILATES"
        ExerciseSessionRecord.EXERCISE_TYPE_RACQUETBALL -> "RACQUETBALL"
        // The name drops "ROCK": the result is "CLIMBING".
        ExerciseSessionRecord.EXERCISE_TYPE_ROCK_CLIMBING -> "CLIMBING"
        ExerciseSessionRecord.EXERCISE_TYPE_ROLLER_HOCKEY -> "HOCKEY"
        // Outdoor and machine rowing are merged.
        ExerciseSessionRecord.EXERCISE_TYPE_ROWING,
        ExerciseSessionRecord.EXERCISE_TYPE_ROWING_MACHINE -> "ROWING"
        ExerciseSessionRecord.EXERCISE_TYPE_RUGBY -> "RUGBY"
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING -> "RUNNING"
        // Treadmill running is kept apart from running as "INDOOR_RUNNING", the opposite of the
        // biking pair above.
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL -> "INDOOR_RUNNING"
        ExerciseSessionRecord.EXERCISE_TYPE_SAILING -> "SAILING"
        ExerciseSessionRecord.EXERCISE_TYPE_SCUBA_DIVING -> "WATER_SPORTS"
        ExerciseSessionRecord.EXERCISE_TYPE_SKATING -> "SKATING_SPORTS"
        // Skiing is always reported as "DOWNHILL_SKIING", whatever kind of skiing was recorded.
        ExerciseSessionRecord.EXERCISE_TYPE_SKIING -> "DOWNHILL_SKIING"
        ExerciseSessionRecord.EXERCISE_TYPE_SNOWBOARDING -> "SNOWBOARDING"
        // Snowshoeing gets the broader "SNOW_SPORTS" name, while snowboarding keeps its own.
        ExerciseSessionRecord.EXERCISE_TYPE_SNOWSHOEING -> "SNOW_SPORTS"
        ExerciseSessionRecord.EXERCISE_TYPE_SOCCER -> "SOCCER"
        ExerciseSessionRecord.EXERCISE_TYPE_SOFTBALL -> "SOFTBALL"
        ExerciseSessionRecord.EXERCISE_TYPE_SQUASH -> "SQUASH"
        // Stairs and stair machines are merged.
        ExerciseSessionRecord.EXERCISE_TYPE_STAIR_CLIMBING,
        ExerciseSessionRecord.EXERCISE_TYPE_STAIR_CLIMBING_MACHINE -> "STAIR_CLIMBING"
        // Strength training and weightlifting both give "STRENGTH_TRAINING".
        ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING,
        ExerciseSessionRecord.EXERCISE_TYPE_WEIGHTLIFTING -> "STRENGTH_TRAINING"
        // Stretching is reported as "FLEXIBILITY".
        ExerciseSessionRecord.EXERCISE_TYPE_STRETCHING -> "FLEXIBILITY"
        // The name carries a "_SPORTS" suffix: "SURFING_SPORTS".
        ExerciseSessionRecord.EXERCISE_TYPE_SURFING -> "SURFING_SPORTS"
        // Pool and open-water swimming both give "SWIMMING".
        ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER,
        ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL -> "SWIMMING"
        ExerciseSessionRecord.EXERCISE_TYPE_TABLE_TENNIS -> "TABLE_TENNIS"
        ExerciseSessionRecord.EXERCISE_TYPE_TENNIS -> "TENNIS"
        ExerciseSessionRecord.EXERCISE_TYPE_VOLLEYBALL -> "VOLLEYBALL"
        ExerciseSessionRecord.EXERCISE_TYPE_WALKING -> "WALKING"
        ExerciseSessionRecord.EXERCISE_TYPE_WATER_POLO -> "WATER_SPORTS"
        // Wheelchair sessions are reported as "INDOOR_WALKING", not as a type of their own.
        ExerciseSessionRecord.EXERCISE_TYPE_WHEELCHAIR -> "INDOOR_WALKING"
        ExerciseSessionRecord.EXERCISE_TYPE_YOGA -> "YOGA"
        else -> "OTHER"
    }
}
