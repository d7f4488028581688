/*
 * Provides static checks for email addresses and 10-digit mobile numbers, a word counter, and one
 * AlertDialog, made from the given context, that both showError and showSuccess reuse. Each show
 * call overwrites that dialog's title and message.
 */
package in.co.braberex.doctor.booking.classes;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Patterns;

import java.util.regex.Pattern;

public class InputValidation {
    private final AlertDialog alertDialog;
    public InputValidation(Context pContext){
        alertDialog = new AlertDialog.Builder(pContext).create();
    }

    public static boolean isValidEmail(CharSequence target) {
        // A null value is rejected before Android's Patterns.EMAIL_ADDRESS check runs.
        return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static boolean isValidMobile(CharSequence phone)
    {
        // Accepts exactly 10 digits, so mixed input like "12345abcde" is rejected.
        Pattern patternDigits = Pattern.compile("[0-9]+");
        return phone != null && patternDigits.matcher(phone).matches() && phone.length() == 10;
    }

    /**
     * Trims, then splits on runs of whitespace: "  a  b " gives 2, and an empty or blank string
     * gives 0; a null string throws.
     */
    public int getWordCount(String s) {
        String temp = s.trim();
        if(temp.isEmpty())
            return 0;
        String[] words = temp.split("\\s+");
        return words.length;
    }

    public void showError(String title, String errMsg){
        try {
            // Any failure while showing the dialog is swallowed, so the message may simply not
            // appear.
            if (alertDialog!=null) {
                alertDialog.setTitle(title);
                alertDialog.setMessage(errMsg);
                alertDialog.show();
            }
        }catch (Exception _e){

        }
    }

    public void showSuccess(String title, String errMsg){
        try{
            alertDialog.setTitle(title);
            alertDialog.setMessage(errMsg);
            alertDialog.show();
        }catch (Exception _e){

        }
    }
}
