/*
 * Keeps one IPrinter from A920Utils.iDal for the process and wraps each printer call so a
 * PrinterDevException is printed and logged instead of thrown. The setters return nothing, so
 * their failures show only in the log. getStatus and start turn the device's status code into text
 * through statusCode2Str, and getDotLine returns a number.
 */
package com.runner;

import android.graphics.Bitmap;
import android.util.Log;

import com.pax.dal.IPrinter;
import com.pax.dal.entity.EFontTypeAscii;
import com.pax.dal.entity.EFontTypeExtCode;
import com.pax.dal.exceptions.PrinterDevException;

/**
 * Singleton wrapper around the terminal's printer.
 */
class PrintTest {

    private IPrinter printer;
    private static PrintTest printTest = null;

    /**
     * A920Utils.iDal must be set first. If getPrinter throws, getInstance rethrows and printTest
     * stays null, so the next call tries again.
     */
    private PrintTest() throws Exception {
        printer = A920Utils.iDal.getPrinter();
    }

    public static PrintTest getInstance() throws Exception
    {
        if( printTest == null )
            printTest = new PrintTest();

        return printTest;
    }

    public void init(){
        try {
            printer.init();
            Log.d("PRINT", "Printer init OK");
        }
        catch (PrinterDevException e) {
            e.printStackTrace();
            Log.e("PRINT", "Printer Init Erro: "+e.getMessage());
        }
    }

    /**
     * Returns an empty string both on a device error and for a code that statusCode2Str does not
     * list, such as 5, so an empty answer does not tell the two apart.
     */
    public String getStatus() {
        int status=0;
        try {
            status = printer.getStatus();
            Log.d("PRINT", "Printer getStatus OK");
            return statusCode2Str(status);
        }  catch (PrinterDevException e) {
            e.printStackTrace();
            Log.e("PRINT", "Printer Status Erro: "+e.getMessage());
        }
        return "";
    }

    /**
     * Sets the font for ASCII and for extended-code characters, passed straight to the printer.
     */
    public void fontSet(EFontTypeAscii eFontTypeAscii, EFontTypeExtCode eFontTypeExtCode){
        try {
            printer.fontSet(eFontTypeAscii, eFontTypeExtCode);
            Log.d("PRINT", "Printer FonteSet OK");
        } catch (PrinterDevException e) {
            e.printStackTrace();
            Log.e("PRINT", "Printer Font Erro: "+e.getMessage());
        }
    }

    /**
     * The spacing values are Java bytes, so their range is -128 to 127.
     */
    public void spaceSet(byte wordSpace, byte lineSpace){
        try {
            printer.spaceSet(wordSpace, lineSpace);
            Log.d("PRINT", "Printer SpaceSet OK");
        } catch (PrinterDevException e) {
            e.printStackTrace();
            Log.e("PRINT", "Printer Space Erro: "+e.getMessage());
        }
    }

    public void printStr(String str, String charset){
        try {
            printer.printStr(str, charset);
            Log.d("PRINT", "Printer PrintStr OK");
        } catch (PrinterDevException e) {
            e.printStackTrace();
            Log.e("PRINT", "Printer Print String Erro: "+e.getMessage());
        }
    }

    public void step(int b){
        try {
            printer.step(b);
            Log.d("PRINT", "Printer Set Step OK");
        } catch (PrinterDevException e) {
            e.printStackTrace();
            Log.e("PRINT", "Printer Step Erro: "+e.getMessage());
        }
    }

    /**
     * The bitmap is handed to the device as is; no scaling is done here.
     */
    public void printBitmap(Bitmap bitmap){
        try {
            printer.printBitmap(bitmap);
            Log.d("PRINT", "Printer Print Bitmap OK");
        } catch (PrinterDevException e) {
            e.printStackTrace();
            Log.e("PRINT", "Printer Bitmap Erro: "+e.getMessage());
        }
    }

    /**
     * Returns the status text for the code start reports, e.g. 2 gives 'Out of paper ', or an
     * empty string when the call throws.
     */
    public String start(){
        int status=0;
        try {
            status = printer.start();
            Log.d("PRINT", "Printer start OK");
            return statusCode2Str(status);
        } catch (PrinterDevException e) {
            e.printStackTrace();
            Log.e("PRINT", "Printer Start Erro: "+e.getMessage());
        }
        return "";
    }

    public void leftIndents(short indent){
        try {
            printer.leftIndent(indent);
            Log.d("PRINT", "Printer Left Indent OK");
        } catch (PrinterDevException e) {
            e.printStackTrace();
            Log.e("PRINT", "Print Left Indent Erro: "+e.getMessage());
        }
    }

    /**
     * Returns -2 when the device call throws; otherwise the device's value is passed through.
     */
    public int getDotLine(){
        int dotLine = -2;
        try {
            dotLine = printer.getDotLine();
            Log.d("PRINT", "Printer DotLine OK");
            return dotLine;
        } catch (PrinterDevException e) {
            e.printStackTrace();
            Log.e("PRINT", "Print DotLine Erro: "+e.getMessage());
        }
        return -2;
    }

    /**
     * The gray level is passed on unchecked, so its valid range is whatever the device accepts.
     */
    public void setGray(int grayLevel){
        try {
            printer.setGray(grayLevel);
            Log.d("PRINT", "Printer Set Gray OK");
        } catch (PrinterDevException e) {
            e.printStackTrace();
            Log.e("PRINT", "Print SetGray Erro: "+e.getMessage());
        }
    }

    /**
     * The two flags apply double width separately to ASCII and to extended-code characters.
     */
    public void setDoubleWidth(boolean ascii, boolean extCode){
        try {
            printer.doubleWidth(ascii,extCode);
            Log.d("PRINT", "Printer Double Width OK");
        } catch (PrinterDevException e) {
            e.printStackTrace();
            Log.e("PRINT", "Print DoubleWidth Erro: "+e.getMessage());
        }
    }

    public void setDoubleHeight(boolean ascii, boolean extCode){
        try {
            printer.doubleHeight(ascii,extCode);
            Log.d("PRINT", "Printer Double Height OK");
        } catch (PrinterDevException e) {
            e.printStackTrace();
            Log.e("PRINT", "Print DoubleHeight Erro: "+e.getMessage());
        }
    }

    public void setInvert(boolean invert){
        try {
            printer.invert(invert);
            Log.d("PRINT", "Printer Set Invert OK");
        } catch (PrinterDevException e) {
            e.printStackTrace();
            Log.e("PRINT", "Print Invert Erro: "+e.getMessage());
        }
    }

    /**
     * Maps the codes listed above to text; any other code gives an empty string. Most texts end in
     * a space, code 252 also starts with one and code 9 has none, so exact string comparisons must
     * include them; e.g. 8 gives 'Printer over heats '.
     */
    public String statusCode2Str(int status) {
        String msg = "";
        /*
		 * Printer error code status:
		 * 0 Success
		 * 1 The printer is busy 
		 * 2 Out of paper 
		 * 3 The format of print data packet error 
		 * 4 Printer malfunctions 
		 * 8 Printer overheat
		 * 9 Printer voltage is too low 
		 * 240 Printing is unfinished 
		 * 252 The printer has not installed font library 
		 * 254 Data package is too long
		 */
        switch (status) {
            case 0:
                msg = "Success ";
                break;
            case 1:
                msg = "Printer is busy ";
                break;
            case 2:
                msg = "Out of paper ";
                break;
            case 3:
                msg = "The format of print data packet error ";
                break;
            case 4:
                msg = "Printer malfunctions ";
                break;
            case 8:
                msg = "Printer over heats ";
                break;
            case 9:
                msg = "Printer voltage is too low";
                break;
            case 240:
                msg = "Printing is unfinished ";
                break;
            case 252:
                msg = " The printer has not installed font library ";
                break;
            case 254:
                msg = "Data package is too long ";
                break;
            default:
                break;
        }
        return msg;
    }
}
