/*
 * Starts camera capture, gallery selection and card scanning activities for JavaScript calls,
 * checking camera and storage permissions first. Callbacks, form references, the image file name
 * and the output URI are stored in shared static fields of app so they outlive the call and can be
 * read when the activity result arrives. Each flow is told apart by its request code. A launch
 * happens only when the permission flags in Consts are already true. Otherwise a permission
 * request is issued and the call ends without launching anything.
 */
package com.runner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;

import io.card.payment.CardIOActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint("NewApi")
public class CameraUtils extends app
{

    private static final String IMAGE_DIRECTORY_NAME = "Hello Camera";
    private static final String destinationimagem = "";

    /**
     * Every action reads args[1] before branching, so args needs at least two elements or a
     * JSONException is thrown. The method always returns null, and results reach the page through
     * the stored callbacks.
     */
    public Object execute(String action, JSONArray args) throws JSONException
    {
        // Service, action, raw arguments and the error callback are written to Extra before any
        // permission check, so they are in place whenever a request below is issued.
        Extra.put("service", "CameraUtils");
        Extra.put("acaoPermission", action);
        Extra.put("parametrosdoFluxoPermission", args.toString());
        Extra.put("fluxodeerroPermission", args.get(1).toString());
        // optString yields an empty string when index 3 is absent, unlike the get calls in the
        // branches below.
        FormReference = args.optString(3);

        if (action.equals("open"))
        {
            String completeCallback = args.get(0).toString();
            String errorCallback = args.get(1).toString();
            // Defaults to 100: args[2] of "80" gives 80, while a non-numeric value such as "high"
            // leaves 100.
            int imageQuality = 100;
            try
            {
                imageQuality = Integer.parseInt(args.get(2).toString());
            }
            catch (Exception e)
            {
                //Usando o valor padrão de qualidade de imagem.
            }
            // This local shadows the inherited field set above, and both end up holding args[3].
            String FormReference = args.get(3).toString();
            String choice = args.get(4).toString();
            Camsucess = completeCallback;
            Camfail = errorCallback;
            app.imageQuality = imageQuality;
            app.FormReference = FormReference;

            // choice selects the flow: "null", "undefined" or "0" shows a Câmera/Galeria dialog,
            // "1" opens the camera directly, and "2" opens the gallery. Any other value launches
            // nothing.
            if (choice.equals("null") || choice.equals("undefined") || choice.equals("0"))
            {
                // Each check sets its flag from the current grant state. Storage is checked only
                // after camera is granted, so one call issues at most one permission request, and
                // launching waits until a later call finds both flags true.
                checkCameraPermission();
                if (Consts.isCamera & !Consts.isStorage)
                    checkStoragePermission();
                if (Consts.isCamera & Consts.isStorage)
                    selectImage();
            }
            else if (choice.equals("1"))
            {
                checkCameraPermission();
                if (Consts.isCamera & !Consts.isStorage)
                    checkStoragePermission();
                if (Consts.isCamera & Consts.isStorage)
                {
                    // The file name is JPEG_ plus a yyyyMMdd_HHmmss timestamp plus _.jpg, so two
                    // captures in the same second get the same name.
                    File Root = Environment.getExternalStorageDirectory();
                    String TimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    String ImageName = "JPEG_" + TimeStamp + "_";
                    nomeImagem = ImageName + ".jpg";
                    File imageFile = new File(Root, nomeImagem);
                    // getUriForFile needs a FileProvider declared with the package name as its
                    // authority and throws IllegalArgumentException otherwise. nomeImagem and
                    // initialURI go into shared fields so they outlive this call.
                    initialURI = FileProvider.getUriForFile(contexto, contexto.getPackageName(), imageFile);
                    Intent imageReturnIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Passing EXTRA_OUTPUT makes the camera app write the full image to that URI.
                    imageReturnIntent.putExtra(MediaStore.EXTRA_OUTPUT, initialURI);
                    ((Activity) contexto).startActivityForResult(imageReturnIntent, Consts.CAMERA_CAPTURE);
                }

            }
            else if (choice.equals("2"))
            {
                // Picking from the gallery needs only storage, so the camera flag is not consulted
                // here.
                checkStoragePermission();
                if (Consts.isStorage)
                {
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    ((Activity) contexto).startActivityForResult(Intent.createChooser(intent, "Select File"), Consts.SELECT_FILE);
                }

            }


        }
        else if (action.equals("sendImage"))
        {
            // args[0] is the image reference and args[1] the form reference. Exceptions from
            // sendImage are only printed.
            String reference = args.get(0).toString();
            String formRef = args.get(1).toString();
            try
            {
                sendImage(reference, formRef);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else if (action.equals("scanCard"))
        {
            // Overrides the error flow set above with args[3]. Layout: [0] target window and form
            // reference, [1] success callback, [2] success params, [3] error callback, [4] error
            // params. Both params are stored as raw JSON values.
            Extra.put("fluxodeerroPermission", args.get(3).toString());
            FormReference = args.get(0).toString();
            Extra.put("winTarget", args.get(0).toString());
            Extra.put("onSuccess", args.get(1).toString());
            Extra.put("onSuccessParams", args.get(2));
            Extra.put("onError", args.get(3).toString());
            Extra.put("onErrorParams", args.get(4));
            openCardReader();
        }
        return null;
    }

    /**
     * Launches a capture without an output URI, under the same request code as the open flow.
     */
    public void open()
    {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ((Activity) contexto).startActivityForResult(cameraIntent, Consts.CAMERA_CAPTURE);
    }

    /**
     * Item 0 starts a capture into a new file under CAMERA_CAPTURE, and any other item opens the
     * gallery under SELECT_FILE. Both results are delivered later to the activity.
     */
    private void selectImage()
    {
        final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final CharSequence[] items = {"Câmera", "Galeria"};
        AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
        builder.setTitle("Obter Imagem");
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int item)
            {
                if (items[item].equals("Câmera"))
                {
                    File Root = Environment.getExternalStorageDirectory();
                    String TimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    String ImageName = "JPEG_" + TimeStamp + "_";
                    nomeImagem = ImageName + ".jpg";
                    File imageFile = new File(Root, nomeImagem);
                    initialURI = FileProvider.getUriForFile(contexto, contexto.getPackageName(), imageFile);
                    Intent imageReturnIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    imageReturnIntent.putExtra(MediaStore.EXTRA_OUTPUT, initialURI);
                    ((Activity) contexto).startActivityForResult(imageReturnIntent, Consts.CAMERA_CAPTURE);

                }
                else
                {
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    ((Activity) contexto).startActivityForResult(Intent.createChooser(intent, "Select File"), Consts.SELECT_FILE);

                }
            }
        });
        builder.show();
    }

    /**
     * Shows the same choice dialog as selectImage, but results come back under the field request
     * codes 19 and 20. Imagereference and FormReference are set only when the user picks an
     * option, so dismissing the dialog leaves them unchanged.
     */
    public void sendImage(final String reference, final String FormReference) throws Exception
    {
        // Replaces the error flow recorded by execute, since this path takes no error callback
        // argument.
        Extra.put("fluxodeerroPermission", "console.log");
        checkCameraPermission();
        if (Consts.isCamera & !Consts.isStorage)
            checkStoragePermission();
        if (Consts.isCamera & Consts.isStorage)
        {
            final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            final CharSequence[] items = {"Câmera", "Galeria"};
            AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
            builder.setTitle("Obter Imagem");
            builder.setItems(items, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int item)
                {
                    if (items[item].equals("Câmera"))
                    {
                        app.FormReference = FormReference;
                        Imagereference = reference;
                        File Root = Environment.getExternalStorageDirectory();
                        String TimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                        String ImageName = "JPEG_" + TimeStamp + "_";
                        nomeImagem = ImageName + ".jpg";
                        File imageFile = new File(Root, nomeImagem);
                        initialURI = FileProvider.getUriForFile(contexto, contexto.getPackageName(), imageFile);
                        Intent imageReturnIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        imageReturnIntent.putExtra(MediaStore.EXTRA_OUTPUT, initialURI);
                        ((Activity) contexto).startActivityForResult(imageReturnIntent, Consts.CAPTURE_IMAGE_CAPTURE_CODE_FROM_FIELD);

                    }
                    else
                    {
                        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        Imagereference = reference;
                        app.FormReference = FormReference;
                        intent.setType("image/*");
                        ((Activity) contexto).startActivityForResult(Intent.createChooser(intent, "Select File"), Consts.SELECT_FILE_FROM_FIELD);

                    }
                }
            });
            builder.show();
        }
    }

    /**
     * card.io is set to require expiry, cardholder name and CVV, skip the postal code, suppress
     * manual entry, hide its logo and use pt_BR. The result returns under SCAN_REQUEST.
     */
    private void openCardReader() throws JSONException
    {

        Intent scanIntent = new Intent(contexto, CardIOActivity.class);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CARDHOLDER_NAME, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_USE_CARDIO_LOGO, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_NO_CAMERA, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_LANGUAGE_OR_LOCALE, "pt_BR");
        ((Activity) contexto).startActivityForResult(scanIntent, Consts.SCAN_REQUEST);
    }

    /**
     * Runs synchronously and contexto must be an Activity. isCamera reflects the grant at the
     * moment of the call: when the permission is not granted it is requested and the flag is set
     * false. The user's answer arrives later through the activity's permission callback under
     * PERMISSIONS_REQUEST_CAMERA.
     */
    public static void checkCameraPermission()
    {
        int permissionCamera = ContextCompat.checkSelfPermission(contexto, Manifest.permission.CAMERA);

        if (permissionCamera != PackageManager.PERMISSION_GRANTED)
        {
            // Permissão de camera não autorizada. Solicita autorização ao usuário.
            ActivityCompat.requestPermissions((Activity) contexto, //Activity atual
                    new String[]{Manifest.permission.CAMERA}, //Vetor contendo as permissoes a serem solicitadas
                    Consts.PERMISSIONS_REQUEST_CAMERA); //Código da requisição - inteiro - igual ou maior que 0
            Consts.isCamera = false;
        }
        else
        {
            Consts.isCamera = true;

        }
    }

    /**
     * Sets isStorage from whether READ_EXTERNAL_STORAGE is granted. When it is not, a request goes
     * out under PERMISSIONS_REQUEST_STORAGE and the flag is false for this call.
     */
    public static void checkStoragePermission()
    {
        int permissionStorage = ContextCompat.checkSelfPermission(contexto, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permissionStorage != PackageManager.PERMISSION_GRANTED)
        {
            // Permissão de gravar arquivos não autorizada. Solicita autorização ao usuário.
            ActivityCompat.requestPermissions((Activity) contexto, //Activity atual
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, //Vetor contendo as permissoes a serem solicitadas
                    Consts.PERMISSIONS_REQUEST_STORAGE); //Código da requisição - inteiro - igual ou maior que 0
            Consts.isStorage = false;
        }
        else
        {
            Consts.isStorage = true;
        }
    }


}
