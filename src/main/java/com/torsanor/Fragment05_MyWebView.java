/*
 * Shows an HTML page passed in as a fragment argument inside a WebView, after rewriting it for one
 * of several portals chosen by a query-type number stored on the application object. onAttach
 * keeps the context, onCreate reads the "htmlString" argument, and onCreateView shows a blocking
 * progress dialog, masks the query type to pick a portal branch, runs that portal's rewriting
 * helper, loads the result with an asset base URL and then resets the query type to 0. The dialog
 * is shared by onCreateView, the WebViewClient callbacks and onDestroyView, and each of them may
 * dismiss it. The helpers map remote resource paths to bundled asset paths and cut page blocks
 * found by indexOf between start and end markers. A back-press callback tied to the view pops the
 * back stack and reselects a navigation menu entry.
 */
package com.torsanor;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

//*****************************************************************
//
// class Fragment05_MyWebView
// Implementación de la funcionalidad de la WebView principal
//
//*****************************************************************
public class Fragment05_MyWebView extends Fragment {

    private WebView webview;
    /**
     * Kept as a field because CustomizeWebView_TUSS writes the user header TextViews through it,
     * so it must be inflated before that helper runs.
     */
    private ViewGroup rootView;
    /**
     * Null until onCreate finds the "htmlString" argument; onCreateView then replaces it with the
     * rewritten page, and when it stays null no page is loaded.
     */
    private String htmlString = null;
    /**
     * Set in onAttach and used for the application object, the dialog and toasts, so every use
     * depends on the fragment having been attached first.
     */
    private Context myContext;
    /**
     * One dialog per view creation, shared with the WebViewClient callbacks and onDestroyView;
     * because it is not cancelable, only these code paths can close it.
     */
    private ProgressDialog dialog;
    /**
     * Becomes true when onPageStarted fires and goes back to false in onPageFinished; onCreateView
     * resets it to false before each load.
     */
    private boolean mbPageNotStarted = false;

    //*****************************************************************
    // Guardamos el contexto al adjuntar el Fragment
    //*****************************************************************
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Stored before onCreate and onCreateView run, which both read it through the application
        // context.
        myContext = context;
    }

    //*****************************************************************
    // Recuperamos los argumentos del Fragment
    //*****************************************************************
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Without arguments, or without this key, the field stays null and onCreateView skips
            // the WebView setup entirely.
            htmlString = getArguments().getString("htmlString");
        }
    }

    //*****************************************************************
    // Preparamos la View principal
    //*****************************************************************
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (ViewGroup)inflater.inflate(R.layout.fragment_v4_webviewlayout, container, false);

        webview = rootView.findViewById(R.id.mainwebview);
        mbPageNotStarted = false;
        // The application object must be MyAppWidgetDNIe for this cast to work; the value read
        // here selects the portal branch and, for several portals, the variant inside the helper.
        final int iTipoConsulta = (int)((MyAppWidgetDNIe)myContext.getApplicationContext()).getTipoConsulta();
        Log.e("Fragment05_MyWebView", "onCreate! iTipoConsulta = "+iTipoConsulta);
        // Indicamos si se debe mostrar el progress dialog
        try {
            // The dialog is created and shown before any load starts, so the user is blocked until
            // one of the dismiss paths runs.
            dialog = new ProgressDialog(myContext, R.style.Theme_TransparentBlack);
            dialog.setTitle(getString(R.string.appwidget_title));
            dialog.setMessage(myContext.getString(R.string.process_msg_web));
            dialog.setIndeterminate(true); // Indeterminate style
            dialog.setCancelable(false); // Progress dialog unable to be canceled by user
            dialog.show(); // Display the progress dialog
            // Called after show(), so the custom progressdialog layout replaces the default
            // content the dialog has just built.
            dialog.setContentView(R.layout.progressdialog);

            if (htmlString != null) {
                // Masking with 0xFFF0 clears the low four bits so that every variant of a portal
                // reaches the same case, for example 129 & 0xFFF0 = 128 and 149 & 0xFFF0 = 144;
                // the full value is passed on to the helpers to tell the variants apart.
                switch (iTipoConsulta & 0xFFF0) {
                    case 32:
                        rootView.findViewById(R.id.myLLPortalSegSocial).setVisibility(View.VISIBLE);
                        htmlString = CustomizeWebView_SEGSOCIAL(htmlString);
                        webview.loadDataWithBaseURL("file:///android_asset/", htmlString, "text/html", "utf-8", "file:///");
                        break;

                    case 16:
                        rootView.findViewById(R.id.myLLPortalTuss).setVisibility(View.VISIBLE);
                        htmlString = CustomizeWebView_TUSS(htmlString, iTipoConsulta);
                        // Base URLs differ per portal so that each one points at its own asset
                        // folder, which matches the folder that its helper writes into the
                        // rewritten links.
                        webview.loadDataWithBaseURL("file:///android_asset/rec_tuss", htmlString, "text/html", "utf-8", "file:///");
                        break;

                    case 80:
                        rootView.findViewById(R.id.myLLPortalSaludCAM).setVisibility(View.VISIBLE);
                        webview.loadDataWithBaseURL("file:///android_asset/", htmlString, "text/html", "utf-8", "file:///");
                        break;

                    case 96:
                        rootView.findViewById(R.id.myLLPortalDGT).setVisibility(View.VISIBLE);
                        webview.loadDataWithBaseURL("file:///android_asset/", htmlString, "text/html", "utf-8", "file:///");
                        break;

                    case 64:
                        rootView.findViewById(R.id.myLLPortalAytoMadrid).setVisibility(View.VISIBLE);
                        webview.loadDataWithBaseURL("file:///android_asset/rec_aytomadrid", htmlString, "text/html", "utf-8", "file:///");
                        break;

                    case 176:
                        rootView.findViewById(R.id.myLLPortalINE).setVisibility(View.VISIBLE);
                        webview.loadDataWithBaseURL("file:///android_asset/", htmlString, "text/html", "utf-8", "file:///");
                        break;

                    case 48:
                        rootView.findViewById(R.id.myLLPortalCatastro).setVisibility(View.VISIBLE);
                        htmlString = CustomizeWebView_CATASTRO(htmlString);
                        webview.loadDataWithBaseURL("file:///android_asset/rec_catastro", htmlString, "text/html", "utf-8", "file:///");
                        break;

                    case 144:
                        rootView.findViewById(R.id.myLLPortalAEAT).setVisibility(View.VISIBLE);
                        htmlString = CustomizeWebView_AEAT(htmlString, iTipoConsulta);
                        webview.loadDataWithBaseURL("file:///android_asset/rec_aeat", htmlString, "text/html", "utf-8", "file:///");
                        break;

                    case 112:
                        rootView.findViewById(R.id.myLLPortalMiCarpeta).setVisibility(View.VISIBLE);
                        webview.loadDataWithBaseURL("file:///android_asset/", htmlString, "text/html", "utf-8", "file:///");
                        break;

                    case 128:
                        rootView.findViewById(R.id.myLLPortalMINJUSTICIA).setVisibility(View.VISIBLE);
                        htmlString = CustomizeWebView_MINJUSTICIA(htmlString, iTipoConsulta);
                        webview.loadDataWithBaseURL("file:///android_asset/rec_justicia", htmlString, "text/html", "utf-8", "file:///");
                        break;

                    case 192:
                        rootView.findViewById(R.id.myLLPortalAytoBarna).setVisibility(View.VISIBLE);
                        htmlString = CustomizeWebView_AYTOBARNA(htmlString);
                        webview.loadDataWithBaseURL("file:///android_asset/rec_aytobarna", htmlString, "text/html", "utf-8", "file:///");
                        break;

                    // Any type whose masked value has no case here, including 0 after the reset at
                    // the end of onCreateView, loads the page unchanged and hides the listed
                    // portal panels.
                    default:
                        webview.loadDataWithBaseURL("file:///android_asset/", htmlString, "text/html", "utf-8", "file:///");
                        rootView.findViewById(R.id.myLLPortalTuss).setVisibility(View.GONE);
                        rootView.findViewById(R.id.myLLPortalMiCarpeta).setVisibility(View.GONE);
                        rootView.findViewById(R.id.myLLPortalAytoMadrid).setVisibility(View.GONE);
                        rootView.findViewById(R.id.myLLPortalDGT).setVisibility(View.GONE);
                        rootView.findViewById(R.id.myLLPortalCatastro).setVisibility(View.GONE);
                        rootView.findViewById(R.id.myLLPortalAEAT).setVisibility(View.GONE);
                        rootView.findViewById(R.id.myLLPortalSegSocial).setVisibility(View.GONE);
                        rootView.findViewById(R.id.myLLPortalSaludCAM).setVisibility(View.GONE);
                        rootView.findViewById(R.id.myLLPortalMINJUSTICIA).setVisibility(View.GONE);
                        break;
                }

                // These settings are applied on every path through the switch, since they follow
                // it inside the same null check.
                webview.setVisibility(View.VISIBLE);
                // Paired with the wide viewport below, an initial scale of 1 percent asks the
                // WebView to open at its smallest zoom, so wide pages start zoomed out.
                webview.setInitialScale(1);
                webview.getSettings().setSupportZoom(true);
                webview.getSettings().setBuiltInZoomControls(true);
                webview.getSettings().setJavaScriptEnabled(true);
                // File URLs are denied access to other file URLs and to any origin, even though
                // the page itself is loaded with a file base URL.
                webview.getSettings().setAllowFileAccessFromFileURLs(false);
                webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
                webview.getSettings().setUseWideViewPort(true);

                webview.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        try {
                            // Clearing the flag here keeps the early dismissal check in
                            // onCreateView from acting on a page that has already finished.
                            mbPageNotStarted = false;
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        // This is the only place that sets the flag to true.
                        mbPageNotStarted = true;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Every clicked link is loaded in this same WebView and true is returned,
                        // so navigation never leaves the fragment for another app.
                        view.loadUrl(url);
                        return true;
                    }
                });

                // Cerramos el dialog si la carga de la página ya ha comenzado
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1 && mbPageNotStarted) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure during dialog setup, rewriting or loading ends up here, so the user sees
            // a short toast and the dialog does not stay up.
            toastIt(new StringBuilder().append("No se ha podido completa la carga.").append(e.getMessage()).toString());
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        // Indicamos que se debe ir al escritorio de ATRÁS!
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Leaves this page by popping the fragment back stack rather than going back in
                // the WebView history.
                getActivity()
                        .getSupportFragmentManager()
                        .popBackStack();

                NavigationView navigationView = getActivity().findViewById(R.id.nav_view);
                // Checks the third menu item (index 2) and then runs the nav_servicios_main
                // action, so the drawer shows the same screen the user is sent to.
                navigationView.getMenu().getItem(2).setChecked(true);
                navigationView.getMenu().performIdentifierAction(R.id.nav_servicios_main, 0);
            }
        };

        // The callback is bound to this fragment's view, so the dispatcher removes it when the
        // view is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);

        // final cargando página web de contenidos
        if (htmlString == null && dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // Reiniciamos el tipo de consulta
        ((MyAppWidgetDNIe)myContext.getApplicationContext()).setTipoConsulta(0);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The dialog belongs to the activity window, so it is closed before the view goes away to
        // avoid leaving a dialog over a page that no longer exists.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * Reached for masked type 128; it maps remote static paths to the rec_justicia assets, cuts
     * header, menus, action buttons and footer, and for types 129 and 130 swaps the page title for
     * an error text.
     */
    private String CustomizeWebView_MINJUSTICIA(String htmlString, final int iTipoConsulta) {
        // Runs before the cuts, so every reference to the static folder points at assets no matter
        // which block it sits in.
        htmlString = htmlString.replace("https://sede.mjusticia.gob.es/estatico", "file:///android_asset/rec_justicia/estatico");

        // Nos cargamos la parte no necesaria de la header con menú de la página de contenido web!
        int iInitIndex, iEndIndex;
        iInitIndex = htmlString.indexOf("<header>");
        if (iInitIndex > 0) {
            // The end index is moved past the closing tag, so the whole header element, tags
            // included, is removed.
            iEndIndex = htmlString.indexOf("</header>", iInitIndex) + "</header>".length();
            htmlString = htmlString.substring(0, iInitIndex) + htmlString.substring(iEndIndex);
        }

        // Nos cargamos el menú de la página de contenido web de estado civil!
        iInitIndex = htmlString.indexOf("<nav id=\"menuPrincipal\"");
        if (iInitIndex > 0) {
            iEndIndex = htmlString.indexOf("</nav>", iInitIndex) + "</nav>".length();
            htmlString = htmlString.substring(0, iInitIndex) + htmlString.substring(iEndIndex);
        }
        // Nos cargamos el menú de la página de idioma de contenido web de estado civil!
        iInitIndex = htmlString.indexOf("<nav id=\"menuIdiomas\"");
        if (iInitIndex > 0) {
            iEndIndex = htmlString.indexOf("</nav>", iInitIndex) + "</nav>".length();
            htmlString = htmlString.substring(0, iInitIndex) + htmlString.substring(iEndIndex);
        }

        // Nos cargamos los botones de acción hasta el cierre del formulario
        iInitIndex = htmlString.indexOf("<div class=\"bloque_botones\">");
        if (iInitIndex > 0) {
            // The end index is the start of "</form>" with no length added, so the buttons go but
            // the form's closing tag stays in the page.
            iEndIndex = htmlString.indexOf("</form>", iInitIndex);
            htmlString = htmlString.substring(0, iInitIndex) + htmlString.substring(iEndIndex);
        }

        // Nos cargamos el pie final de la página de contenido web
        iInitIndex = htmlString.indexOf("<footer");
        if (iInitIndex > 0) {
            iEndIndex = htmlString.indexOf("</footer>", iInitIndex) + "</footer>".length();
            htmlString = htmlString.substring(0, iInitIndex) + htmlString.substring(iEndIndex);
        }

        // ESPECIAL! Cambiamos mensaje de error si es el caso!
        if (iTipoConsulta==129) {
            if (htmlString.contains("data-errores")) {
                htmlString = htmlString.replace("Certificado de Nacimiento", "ERROR EN LA SOLICITUD DEL CERTIFICADO. DATOS INCORRECTOS");
            }
        } else {
            if ((iTipoConsulta==130) && htmlString.contains("data-errores")) {
                htmlString = htmlString.replace("Certificado de Matrimonio", "ERROR EN LA SOLICITUD DEL CERTIFICADO. DATOS INCORRECTOS");
            }
        }

        return htmlString;
    }

    /**
     * Only paths that follow a double quote are rewritten, so attribute values like
     * "/APPS/ptbportal..." become asset paths while the same text elsewhere stays as it is.
     */
    private String CustomizeWebView_AYTOBARNA(String htmlString) {
        htmlString = htmlString.replace("\"/APPS/ptbportal", "\"file:///android_asset/rec_aytobarna/ptbportal");
        htmlString = htmlString.replace("\"/APPS/ptbsircarpeta", "\"file:///android_asset/rec_aytobarna/ptbsircarpeta");
        return htmlString;
    }

    private String CustomizeWebView_SEGSOCIAL(String htmlString) {
        // Adds the rec_segsocial asset folder in front of quoted paths that start with
        // /InformesAfiliacion/.
        htmlString = htmlString.replace("\"/InformesAfiliacion/", "\"file:///android_asset/rec_segsocial/InformesAfiliacion/");

        return htmlString;
    }

    /**
     * Reached for masked type 48; it rewrites resource paths and image extensions for the whole
     * page, then cuts blocks chosen by the full type from the application (49, 50, 52 or 53).
     */
    private String CustomizeWebView_CATASTRO(String htmlString) {
            // Plain replace matches anywhere in the text, not only inside links, so every
            // occurrence of these fragments changes, including any in visible text.
            htmlString = htmlString.replace("/MasterPage/", "file:///android_asset/rec_catastro/MasterPage/");
            htmlString = htmlString.replace("../RecursosComunes", "file:///android_asset/rec_catastro/RecursosComunes");
            // The root-relative "src=\"/imagenes/" form is handled before the "../imagenes" form;
            // the two replacements match different text, so both forms end up in the same asset
            // folder.
            htmlString = htmlString.replace("src=\"/imagenes/", "src=\"file:///android_asset/rec_catastro/imagenes/");
            htmlString = htmlString.replace("../imagenes", "file:///android_asset/rec_catastro/imagenes");
            // Both spellings are sent to the lower-case "estilos" asset folder.
            htmlString = htmlString.replace("../Estilos", "file:///android_asset/rec_catastro/estilos");
            htmlString = htmlString.replace("../estilos", "file:///android_asset/rec_catastro/estilos");
            htmlString = htmlString.replace("../js", "file:///android_asset/rec_catastro/js");
            // Unlike the other paths, these two go to the remote site rather than to assets.
            htmlString = htmlString.replace("../Cartografia", "https://www.sedecatastro.gob.es/Cartografia");
            htmlString = htmlString.replace("../OVCFrames", "https://www.sedecatastro.gob.es/OVCFrames");
            htmlString = htmlString.replace("&amp;","&");
            // Together with the class swap on the next line, this turns collapsed panels into
            // expanded, active ones in the markup itself.
            htmlString = htmlString.replace("expanded=\"false\"", "expanded=\"true\"");
            htmlString = htmlString.replace("panel-collapse collapse", "tab-pane active");
            htmlString = htmlString.replace("logosede2.png","logosede.png");
            // Every ".jpg", ".gif" and ".GIF" in the page becomes ".png", which assumes that the
            // bundled images are stored as PNG.
            htmlString = htmlString.replace(".jpg",".png");
            htmlString = htmlString.replace(".gif",".png");
            htmlString = htmlString.replace(".GIF",".png");

            // Read again from the application instead of being passed in; this gives the full type
            // because the reset to 0 in onCreateView only happens after this helper returns.
            final int iTipoConsulta = (int)((MyAppWidgetDNIe)myContext.getApplicationContext()).getTipoConsulta();

            // Nos cargamos el bloque entre "margin1" y el formulario avanzado
            int iInitIndex, iEndIndex;
            // The margin1 block is cut for 49, 50, 52 and 53; 49 repeats the same cut in its own
            // branch below.
            if (iTipoConsulta == 52 ||
                    iTipoConsulta == 50 ||
                    iTipoConsulta == 53) {
                iInitIndex = htmlString.indexOf("<div class=\"margin1\">");
                if (iInitIndex > 0) {
                    iEndIndex = htmlString.indexOf("<div id=\"ctl00_Contenido_advancedInput", iInitIndex);
                    // The end is the start of the advancedInput div, so that div and everything
                    // after it are kept.
                    htmlString = htmlString.substring(0, iInitIndex) + htmlString.substring(iEndIndex);
                }
            }
            // Type 49 also makes relative links absolute, drops the certificate button cell up to
            // its row end, and removes the textogris table and the first paragraph after it.
            if (iTipoConsulta == 49) {
                iInitIndex = htmlString.indexOf("<div class=\"margin1\">");
                if (iInitIndex > 0) {
                    iEndIndex = htmlString.indexOf("<div id=\"ctl00_Contenido_advancedInput", iInitIndex);
                    htmlString = htmlString.substring(0, iInitIndex) + htmlString.substring(iEndIndex);
                }

                // Rutas absolutas para los enlaces relativos
                htmlString = htmlString.replace("../CYCBienInmueble", "https://www.sedecatastro.gob.es/CYCBienInmueble");
                // Runs after "../CYCBienInmueble" has been handled, so the "./OVC" pattern only
                // sees paths that earlier passes left unchanged.
                htmlString = htmlString.replace("./OVC", "https://www.sedecatastro.gob.es/OVC");
                // This strips every remaining "amp;" anywhere in the text. It runs after the
                // earlier "&amp;" to "&" pass, which also touched the whole page.
                htmlString = htmlString.replace("amp;","");

                // Nos cargamos el botón de Certificado de titularidad catastral
                iInitIndex = htmlString.indexOf("<td id=\"tdbotonCert");
                // Searches from iInitIndex; when the cell is missing that index is -1, and indexOf
                // treats a negative start as 0.
                iEndIndex = htmlString.indexOf("</tr>", iInitIndex);
                if (iInitIndex > 0 && iEndIndex > 0) {
                    htmlString = htmlString.substring(0, iInitIndex) + htmlString.substring(iEndIndex);
                }
                // Nos cargamos la tabla "textogris" si "certificación negativa" está presente
                if (htmlString.contains("certificación negativa")) {
                    iInitIndex = htmlString.indexOf("<table class=\"textogris\"");
                    // The +1 here and the -1 in the substring cancel out; for example, with
                    // "/table>" at 100, iEndIndex is 100 + 7 + 1 = 108 and the text resumes at
                    // 107, right after the tag.
                    iEndIndex = htmlString.indexOf("/table>", iInitIndex) + "/table>".length()+1;
                    if (iInitIndex > 0 && iEndIndex > 0) {
                        htmlString = htmlString.substring(0, iInitIndex) + htmlString.substring(iEndIndex-1);
                    }
                }
                // Nos cargamos el primer párrafo tras "textogris"
                iInitIndex = htmlString.indexOf("class=\"textogris\"");
                if (iInitIndex > 0) {
                    // Finds the first "<p" after the class attribute, which may belong to the
                    // table just cut or to a later element with that class.
                    iInitIndex = htmlString.indexOf("<p", iInitIndex);
                    iEndIndex = htmlString.indexOf("</p>", iInitIndex) + "</p>".length()+1;
                    if (iInitIndex > 0 && iEndIndex > 0) {
                        htmlString = htmlString.substring(0, iInitIndex) + htmlString.substring(iEndIndex-1);
                    }
                }
            }

            // Type 50 removes the table and paragraph without first checking for the certificación
            // negativa text, then cuts from the pagination div up to the property data.
            if (iTipoConsulta==50) {
                // Nos cargamos por completo la tabla "textogris"
                iInitIndex = htmlString.indexOf("<table class=\"textogris\"");
                iEndIndex = htmlString.indexOf("/table>", iInitIndex) + "/table>".length()+1;
                if (iInitIndex > 0 && iEndIndex > 0) {
                    htmlString = htmlString.substring(0, iInitIndex) + htmlString.substring(iEndIndex-1);
                }
                // Nos cargamos el primer párrafo tras "textogris"
                iInitIndex = htmlString.indexOf("class=\"textogris\"");
                if (iInitIndex > 0) {
                    iInitIndex = htmlString.indexOf("<p", iInitIndex);
                }
                // Unlike type 49, this runs even when the class is not found, using whatever value
                // iInitIndex holds, and the guard below decides whether to cut.
                iEndIndex = htmlString.indexOf("</p>", iInitIndex) + "</p>".length()+1;
                if (iInitIndex > 0 && iEndIndex > 0) {
                    htmlString = htmlString.substring(0, iInitIndex) + htmlString.substring(iEndIndex-1);
                }

                // Nos cargamos la paginación hasta los datos del inmueble y los enlaces de exp y certificados
                iInitIndex = htmlString.indexOf("<div id=\"paginacyc\">");
                iEndIndex = htmlString.indexOf("<div id=\"datosinmueble\">", iInitIndex);
                if (iInitIndex > 0 && iEndIndex > 0) {
                    // The datosinmueble div is kept; only the block in front of it goes, and the
                    // two link texts are then blanked.
                    htmlString = htmlString.substring(0, iInitIndex) + htmlString.substring(iEndIndex);
                }
                htmlString = htmlString.replace("Ver expediente", "");
                htmlString = htmlString.replace("Solicitar certificación negativa", "");
            }

            // Type 53 applies the same table and paragraph cuts as type 50 but keeps the
            // pagination.
            if (iTipoConsulta==53) {
                // Nos cargamos por completo la tabla "textogris"
                iInitIndex = htmlString.indexOf("<table class=\"textogris\"");
                iEndIndex = htmlString.indexOf("/table>", iInitIndex) + "/table>".length()+1;
                if (iInitIndex > 0 && iEndIndex > 0) {
                    htmlString = htmlString.substring(0, iInitIndex) + htmlString.substring(iEndIndex - 1);
                }
                // Nos cargamos el primer párrafo tras "textogris"
                iInitIndex = htmlString.indexOf("class=\"textogris\"");
                if (iInitIndex > 0) {
                    iInitIndex = htmlString.indexOf("<p", iInitIndex);
                }
                iEndIndex = htmlString.indexOf("</p>", iInitIndex) + "</p>".length()+1;
                if (iInitIndex > 0 && iEndIndex > 0) {
                    htmlString = htmlString.substring(0, iInitIndex) + htmlString.substring(iEndIndex-1);
                }
            }

        return htmlString;
    }

    /**
     * Reached for masked type 16; it fills the user header from the application, strips portal
     * headers, side content and footer, maps encoded CSS and image paths to rec_tuss assets and
     * removes button blocks. Any exception stops the rewriting and returns the page as far as it
     * was edited.
     */
    private String CustomizeWebView_TUSS(String htmlString, final int iTipoConsulta) {
        try {
            // Datos del usuario para la cabecera
            String[] userJsonData = ((MyAppWidgetDNIe) myContext.getApplicationContext()).getUserData();

            ((TextView)rootView.findViewById(R.id.myLLUserata_text1)).setText(userJsonData[0]);
            ((TextView)rootView.findViewById(R.id.myLLUserata_text2)).setText(userJsonData[1]);

            // Obtenemos el número de afiliación del usuario para la cabecera!
            String userNumAfiliacion =  ((MyAppWidgetDNIe)myContext.getApplicationContext()).getUserNumAfiliacion();
            if (userNumAfiliacion!=null) {
                // The affiliation number is shown with a resource prefix; with no number, the
                // third header line is hidden instead.
                userNumAfiliacion = getString(R.string.str_pdf_afiliacion) + userNumAfiliacion;
                ((TextView)rootView.findViewById(R.id.myLLUserata_text3)).setText(userNumAfiliacion);
            } else {
                rootView.findViewById(R.id.myLLUserata_text3).setVisibility(View.GONE);
            }

            htmlString = htmlString.replace("logo_M", "logo_segsoctpte");

            htmlString = htmlString.replace("\"/TussStaticThemePrivateRWD/themes/TussPrivate/images/tuss_img/", "\"file:///android_asset/rec_tuss/images/tuss_img/");
            // Nos cargamos la parte no necesaria de la header con menú de la página de contenido web!
            int iInitHeaderIndex = htmlString.indexOf("<header class=\"wpthemeControlHeader dojoDndHandle\">");
            // When a contenedorTitulo div follows, the page resumes there; otherwise it resumes at
            // "</header>", so that closing tag stays in the page.
            if (iInitHeaderIndex > 0) {
                int iInitHeaderIndexTmp = htmlString.indexOf("<div class=\"contenedorTitulo\">", iInitHeaderIndex);
                if (iInitHeaderIndexTmp > 0) {
                    htmlString = htmlString.substring(0, iInitHeaderIndex) + htmlString.substring(iInitHeaderIndexTmp);
                } else {
                    iInitHeaderIndexTmp = htmlString.indexOf("</header>", iInitHeaderIndex);
                    if (iInitHeaderIndexTmp > 0) {
                        // Nos quedamos con el final de la header!
                        htmlString = htmlString.substring(0, iInitHeaderIndex) + htmlString.substring(iInitHeaderIndexTmp);
                    }
                }
            }

            // Hay que cargarse otra header que se encuentra en otro sitio!
            iInitHeaderIndex = htmlString.indexOf("<header role=\"banner\">");
            if (iInitHeaderIndex > 0) {
                int iEndIndex = htmlString.indexOf("</header>", iInitHeaderIndex) + "</header>".length();
                htmlString = htmlString.substring(0, iInitHeaderIndex) + htmlString.substring(iEndIndex);
            }
            // Eliminamos todas las cabeceras de control restantes
            do {
                iInitHeaderIndex = htmlString.indexOf("<header class=\"wpthemeControlHeader dojoDndHandle\">");
                if (iInitHeaderIndex > 0) {
                    int iEndIndex = htmlString.indexOf("</header>", iInitHeaderIndex) + "</header>".length();
                    htmlString = htmlString.substring(0, iInitHeaderIndex) + htmlString.substring(iEndIndex);
                }
            } while (iInitHeaderIndex > 0);

            // Nos cargamos el contenido complementario de la página de contenido web
            iInitHeaderIndex = htmlString.indexOf("<div class=\"wpthemeComplementaryContent\"");
            if (iInitHeaderIndex > 0) {
                // Cut at the first "</div>" after the start, so only the opening part up to the
                // first nested close is removed.
                int iEndIndex = htmlString.indexOf("</div>", iInitHeaderIndex) + "</div>".length();
                htmlString = htmlString.substring(0, iInitHeaderIndex) + htmlString.substring(iEndIndex);
            }

            // Type 17 (17 & 0xFFF0 = 16) also removes the title block up to wpthemeClear, the
            // right-hand menu and the aside.
            if (iTipoConsulta == 17) {
                iInitHeaderIndex = htmlString.indexOf("<div class=\"contenedorTitulo\">");
                if (iInitHeaderIndex > 0) {
                    int iInitHeaderIndexTmp = htmlString.indexOf("<div class=\"wpthemeClear\">", iInitHeaderIndex);
                    htmlString = htmlString.substring(0, iInitHeaderIndex) + htmlString.substring(iInitHeaderIndexTmp);
                }

                iInitHeaderIndex = htmlString.indexOf("<div id=\"MenuDer\">");
                if (iInitHeaderIndex > 0) {
                    int iEndIndex = htmlString.indexOf("</div>", iInitHeaderIndex) + "</div>".length();
                    htmlString = htmlString.substring(0, iInitHeaderIndex) + htmlString.substring(iEndIndex);
                }

                iInitHeaderIndex = htmlString.indexOf("<aside");
                if (iInitHeaderIndex > 0) {
                    int iEndIndex = htmlString.indexOf("</aside>", iInitHeaderIndex) + "</aside>".length();
                    htmlString = htmlString.substring(0, iInitHeaderIndex) + htmlString.substring(iEndIndex);
                }
            }

            // Nos cargamos el pie final de la página de contenido web
            iInitHeaderIndex = htmlString.indexOf("<footer");
            if (iInitHeaderIndex > 0) {
                int iEndIndex = htmlString.indexOf("</footer>", iInitHeaderIndex) + "</footer>".length();
                htmlString = htmlString.substring(0, iInitHeaderIndex) + htmlString.substring(iEndIndex);
            }

            // CSS: No podemos reemplazar sin más, tenemos que borrar un bloque de ruta que viene codificada!
            int startIndex = -1;
            // The stylesheet path holds an encoded segment that varies, so the whole span from
            // this prefix to "styles.css" is deleted and a fixed asset path is inserted in its
            // place.
            String startTag = "<link title=\"assigned\" href=\"/wps/contenthandler/tussR/!ut/p/digest!";
            String endTag = "styles.css";
            startIndex = htmlString.indexOf(startTag);
            int endIndex = htmlString.indexOf(endTag, startIndex);
            if (!(startIndex == -1 || endIndex == -1)) {
                StringBuilder sb = new StringBuilder(htmlString);
                sb.delete(startIndex, endIndex + endTag.length());
                sb.insert(startIndex, "<link title=\"assigned\" href=\"file:///android_asset/rec_tuss/styles.css");

                // Imágenes: misma ruta codificada, se tratan las dos primeras
                startTag = "<img src=\"/wps/contenthandler/tussR/!ut/p/digest!";
                endTag = "/images/tuss_img/";
                // Handles two matches at most; each pass searches from the start, and the one
                // rewritten before no longer matches.
                for (int i = 0; i < 2; i++) {
                    startIndex = sb.indexOf(startTag);
                    endIndex = sb.indexOf(endTag, startIndex);
                    if (!(startIndex == -1 || endIndex == -1)) {
                        sb.delete(startIndex,endIndex);
                        sb.insert(startIndex, "<img src=\"file:///android_asset/rec_tuss");
                    }
                }

                // Vaciamos el contenido de los span que empiezan por "Z"
                boolean end = false;
                while(!end) {
                    startTag = "<span>Z";
                    startIndex = sb.indexOf(startTag);
                    endTag = "</span>";
                    // Six is the length of "<span>", so the search for the close starts at the
                    // "Z".
                    endIndex = sb.indexOf(endTag,startIndex+6);
                    if (!(startIndex == -1 || endIndex == -1)) {
                        // Deletes "<span>" and its text but stops before "</span>"; since the
                        // match is consumed each time, the loop ends once no "<span>Z" remains.
                        sb.delete(startIndex,endIndex);
                    } else {
                        end = true;
                    }
                }
                htmlString = sb.toString();

                // These text removals and the portal link rewrite only run when the stylesheet
                // link was found above.
                htmlString = htmlString.replace("Loading...", "");
                htmlString = htmlString.replace("Actions","");
                htmlString = htmlString.replace("${title}","");

                htmlString = htmlString.replace("/wps/myportal", "https://tuc.seg-social.gob.es/wps/myportal");

                htmlString = htmlString.replace("VER PENSIÓN MÁXIMA","");
                htmlString = htmlString.replace("INFORME PDF","");
            }

            // Eliminamos los bloques de botón
            int index, index2;
            index = 0;
            // Each pass cuts one button div from its start through the first "</div>" after it (6
            // is the tag length), then searches again from that point; once no start is found,
            // index is set to -1 and the loop stops.
            while (index >= 0) {
                index = htmlString.indexOf("<div class=\"boton\">", index);
                index2 = htmlString.indexOf("</div>", index) + 6; // fin div!
                if (index >= 0 && index2 >= 0) {
                    htmlString = htmlString.substring(0, index)
                            + htmlString.substring(index2);
                } else {
                    index = -1;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return htmlString;
    }

    /**
     * Reached for masked type 144; it maps static_files paths in single- and double-quoted
     * attributes to rec_aeat assets, changes image extensions, and for types 145, 146, 148 and 149
     * removes menu entries and adjusts width classes.
     */
    private String CustomizeWebView_AEAT(String htmlString, final int iTipoConsulta) {
        htmlString = htmlString.replace("\'/static_files","\'file:///android_asset/rec_aeat/static_files");
        htmlString = htmlString.replace("=\"/static_files","=\"file:///android_asset/rec_aeat/static_files");
        htmlString = htmlString.replace(".jpg",".png");
        htmlString = htmlString.replace(".gif",".png");
        htmlString = htmlString.replace(".GIF",".png");

        // Eliminamos las opciones de modificación del menú y ajustamos anchos
        if (iTipoConsulta == 148 ||
            iTipoConsulta == 149 ||
            iTipoConsulta == 146 ||
            iTipoConsulta == 145) {
            // These are exact string matches, so the removal only happens when the page's script
            // text matches character for character.
            htmlString =
                    htmlString.replace("document.write('<li style=\"text-align:center\"><a class=\"qmparent\" href=\"javascript:void(0)\">Modificación de Datos</a>');", "");
            htmlString =
                    htmlString.replace("document.write('<li><a href=\"javascript:modDomicilio()\">Cambio de Domicilio Fiscal (inmediato)</a></li>');", "");
            // Ajustamos los anchos de las columnas
            htmlString =
                    htmlString.replace("fondo_oscuro ancho_85", "fondo_oscuro ancho_200");
            htmlString =
                    htmlString.replace("AEAT_col ancho_25", "AEAT_col ancho_35");
            htmlString =
                    htmlString.replace("AEAT_col ancho_74", "AEAT_col ancho_59");
            // Nos cargamos divs vacíos
            htmlString =
                    htmlString.replace("<div><br /></div>" + "\n" + "<div>" + "\n" + "<div><br /></div>", "<div>" + "\n");
            htmlString =
                    htmlString.replace("<div>" + "\n" + "       <br>" + "\n" + "      </div>", "");
            if (iTipoConsulta == 145 ||
                iTipoConsulta == 148) {
                htmlString =
                        htmlString.replace("<div>" + "\n" + "        <br>" + "\n" + "       </div>", "");
            }
        }
        // Customiz. especial para Datos Identificativos
        if (iTipoConsulta == 146 ||
                iTipoConsulta == 149) {
            // The width classes are stepped down in order, so each class moves only once: ancho_20
            // becomes ancho_15 after the ancho_15 pass has already run. Because replace matches
            // substrings, "AEAT_col ancho_25", turned into ancho_35 above, becomes ancho_25 again
            // here, and ancho_200 becomes ancho_150.
            htmlString =
                    htmlString.replace("Consulta de Datos Fiscales", "Consulta de Datos Identificativos");
            htmlString =
                    htmlString.replace("ancho_15", "ancho_10");
            htmlString =
                    htmlString.replace("ancho_20", "ancho_15");
            htmlString =
                    htmlString.replace("ancho_30", "ancho_20");
            htmlString =
                    htmlString.replace("ancho_35", "ancho_25");
            htmlString =
                    htmlString.replace("ancho_65", "ancho_50");
        }

        return htmlString;
    }

    private void toastIt(String sMsg) {
        // Uses the context stored in onAttach, so it can only be called while the fragment is
        // attached.
        Toast.makeText(myContext, sMsg, Toast.LENGTH_SHORT).show();
    }

}
