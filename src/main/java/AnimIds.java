/**
 * The player's animation ids: ids[state][variant] is the animation that PlayerHero plays for that
 * state. Ids 40-42 and 61-63 are the combo rows, 34 the ladder jump-off and 11 the attack that
 * ends state 23; LevelData.playerAnims defines each id. Variants may share an id: the fall after
 * the push-off jump (5[2]) is the fall animation 5[4], so landing ends both. States 29 and 49,
 * which only other game code enters, play the attack 8[7] and the move 46[0].
 */
final class AnimIds {
    static final int[][] ids = {
            {0, 1}, // 0
            {2}, // 1
            {3}, // 2
            {4}, // 3
            {5, 6, 7, 8, 9}, // 4
            {10, 12, 15, 14, 15, 16, 17, 18, 19, 20, 21, 22}, // 5
            {23}, // 6
            {24, 25}, // 7
            {40, 41, 42, 61, 62, 26, 63, 27, 28, 29}, // 8
            {30}, // 9
            {}, // 10
            {31, 32}, // 11
            {33, 35}, // 12
            {36, 37, 38, 39}, // 13
            {43, 44, 45}, // 14
            {}, // 15
            {34}, // 16
            {}, // 17
            {-1, 46}, // 18
            {47, 48, 49, 50}, // 19
            {51}, // 20
            {}, // 21
            {}, // 22
            {52, 53, 54, 55}, // 23
            {56, 57, 58, 59, 60}, // 24
            {}, // 25
            {64, 65, 66, 67}, // 26
            {68}, // 27
            {69, 70, 71, 72, 73, 74, 75}, // 28
            {27}, // 29
            {76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86}, // 30
            {}, // 31
            {}, // 32
            {}, // 33
            {87, 88}, // 34
            {89}, // 35
            {90, 91, 92, 93}, // 36
            {}, // 37
            {}, // 38
            {}, // 39
            {}, // 40
            {}, // 41
            {}, // 42
            {}, // 43
            {}, // 44
            {94, 95, 96}, // 45
            {97}, // 46
            {}, // 47
            {98, 99}, // 48
            {97} // 49
    };

    private AnimIds() {
    }
}
