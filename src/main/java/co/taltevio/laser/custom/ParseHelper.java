package co.taltevio.laser.custom;

import co.taltevio.models.VoicesFromLaser;

import java.util.ArrayList;

public class ParseHelper {

    /**
     * Reads response String and parses it into set of voice codes. Returns the voice message of the
     * first code sent in the response which is a gun alert.
     * @param response String containing information about which voice is to be played
     * @param voices ArrayList containing all voice messages and their corresponding codes.
     * @return Voice message, or an empty String if none of the codes is a gun alert.
     */

    public static String parseVoices(String response, ArrayList<VoicesFromLaser> voices) {
        try {
            // Keeps the text between the first comma and the last '*', so "V,3,7*" becomes "3,7".
            // With no '*' after the comma, substring throws, and the method returns "".
            response = response.substring(response.indexOf(",") + 1, response.lastIndexOf("*"));

            String[] voiceArray = response.split(",");

            ArrayList<Integer> voicesCodes = new ArrayList<Integer>();

            for (int i = 0; i < voiceArray.length; i++) {
                voicesCodes.add(Integer.parseInt(voiceArray[i]));
            }

            for (int i = 0; i < voicesCodes.size(); i++) {
            	if (voices != null && voicesCodes.get(i) >= 1 && voicesCodes.get(i) <= voices.size()) {
	                // Codes are 1-based positions in voices, so code 3 reads index 2. An
	                // out-of-range code is skipped.
	                if (voices.get(voicesCodes.get(i)-1).isVoiceGunAlert()) {
	                    return voices.get(voicesCodes.get(i)-1).getVoiceString();
	                }
            	}
            }
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            // Any non-numeric code stops parsing, and the method returns "".
            e.printStackTrace();
        }
        return "";
    }
}
