/*
 * Keeps a fixed, ordered catalogue of named raw sound resources and maps between a sound's name,
 * its position in that order and the sound itself. The list is rebuilt on every call, so positions
 * stay stable only as long as the add order in getAvailableSounds stays the same.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount.geofence;

import com.belvinix.bookshelf.R;

import java.util.ArrayList;
import java.util.List;

public class DeseretSoundUtil {

    /**
     * The order here defines every position; E is listed before D.
     */
    private static List<DeseretSound> getAvailableSounds() {
        List<DeseretSound> sounds = new ArrayList<>();
        sounds.add(new DeseretSound("A", R.raw.a_));
        sounds.add(new DeseretSound("B", R.raw.b_));
        sounds.add(new DeseretSound("C", R.raw.c_));
        sounds.add(new DeseretSound("Chime1", R.raw.chime1_));
        sounds.add(new DeseretSound("Chime2", R.raw.chime2_));
        sounds.add(new DeseretSound("E", R.raw.e_));
        sounds.add(new DeseretSound("D", R.raw.d_));
        sounds.add(new DeseretSound("Glass1", R.raw.glass1_));
        sounds.add(new DeseretSound("Ping", R.raw.ping_));
        return sounds;
    }

    public static String getDefaultSoundName() {
        return "A";
    }

    /**
     * The match ignores case. An unknown or null name falls back to position 0, which is "A", the
     * same as the default name.
     */
    static int getSoundPositionByName(String name) {

        List<DeseretSound> sounds = getAvailableSounds();
        for (int i = 0; i < sounds.size(); i++) {
            DeseretSound sound = sounds.get(i);
            if (sound.getName().equalsIgnoreCase(name))
                return i;
        }
        return 0;
    }

    /**
     * Built in the same order as the positions, so an index picked from this array works with
     * getSoundByPosition.
     */
    static String[] getSoundNameList() {
        List<DeseretSound> sounds = getAvailableSounds();

        List<String> buttonText = new ArrayList<>();
        for (DeseretSound sound : sounds) {
            buttonText.add(sound.getName());
        }
        return buttonText.toArray(new String[buttonText.size()]);
    }

    /**
     * Out-of-range positions, negatives included, return null.
     */
    static DeseretSound getSoundByPosition(int position) {
        DeseretSound returnSound = null;
        List<DeseretSound> sounds = getAvailableSounds();
        if (position >= 0 && position < sounds.size())
            returnSound = sounds.get(position);
        return returnSound;
    }
}
