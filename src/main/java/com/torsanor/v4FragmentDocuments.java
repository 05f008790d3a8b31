/*
 * Shows the PDFs kept in the app's private Descargados folder, newest first, through a
 * StableArrayAdapter. One touch listener, shared by every row, tells a tap from a horizontal drag.
 * A tap opens the file in an external viewer; a drag past a quarter of the row's width deletes the
 * file. The fields mItemPressed and mSwiping make sure only one row is handled at a time. The list
 * stays disabled while a row animates. On removal, animateRemoval records the surviving rows' tops
 * before the adapter changes and slides them into place on the next pre-draw.
 */
package com.torsanor;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.ScaleAnimation;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.torsanor.gui.BackgroundContainer;
import com.torsanor.gui.StableArrayAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Mis documentos: lista los PDF guardados por los servicios en AdminE_PDF/Descargados.
 * Un toque abre el PDF con el visor del sistema; deslizar una fila la borra de la lista y de la carpeta.
 */
public class v4FragmentDocuments extends Fragment {
    /**
     * Duration in milliseconds of the row sliding off or back after release.
     */
    private static final int SWIPE_DURATION = 250;
    /**
     * Duration in milliseconds of the surviving rows sliding to their new positions.
     */
    private static final int MOVE_DURATION = 150;

    private ViewGroup rootView = null;
    private Context myContext = null;
    private ListView mListView;
    private BackgroundContainer mBackgroundContainer;
    private StableArrayAdapter mAdapter;
    private File mDirDescargados;
    /**
     * True from the moment a drag passes the touch slop until the return animation or
     * animateRemoval ends.
     */
    private boolean mSwiping = false;
    /**
     * Set on ACTION_DOWN and cleared on UP or CANCEL, so a second finger on another row is
     * refused.
     */
    private boolean mItemPressed = false;
    /**
     * Maps item id to the row's top in pixels before a removal. It relies on the adapter giving
     * stable ids.
     */
    private final HashMap<Long, Integer> mItemIdTopMap = new HashMap<>();

    public v4FragmentDocuments() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for onCreateView and the listener, which both need a Context before any view
        // exists.
        myContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Blanks the activity's toolbar title; a failure here does not stop the list from
            // being built.
            Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
            if (toolbar != null) toolbar.setTitle(" ");
        } catch (Exception e) { e.printStackTrace(); }

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_v4_documents, container, false);
        Typeface fontTypeBold = Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-ExtraBold.ttf");
        ((TextView) rootView.findViewById(R.id.documents_title)).setTypeface(fontTypeBold);

        mBackgroundContainer = rootView.findViewById(R.id.documents_container);
        mListView = rootView.findViewById(R.id.documents_list);

        // Carpeta donde los servicios guardan los PDF descargados
        mDirDescargados = new File(myContext.getDir(WidgetDNIeMainActivity.WIDGETDNIE_MAIN_FOLDER, Context.MODE_PRIVATE), "Descargados");
        // The filter matches ".pdf" in any case. listFiles gives null when the folder does not
        // exist or cannot be read, hence the empty-array fallback.
        File[] ficheros = mDirDescargados.listFiles((dir, name) -> name.toLowerCase().endsWith(".pdf"));
        if (ficheros == null) ficheros = new File[0];
        // Los mas recientes primero
        Arrays.sort(ficheros, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));

        // Each row shows the file's last-modified time in the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        List<PDFItem> pdfItems = new ArrayList<>();
        for (File f : ficheros) {
            // El tamaño en "Kbs" hace que PDFItem lo sustituya por el servicio de origen
            pdfItems.add(new PDFItem(myContext, f.getName(), sdf.format(new Date(f.lastModified())), ((f.length() + 1023) / 1024) + " Kbs"));
        }
        // The adapter receives mTouchListener and attaches it to its rows.
        mAdapter = new StableArrayAdapter(myContext, R.layout.list_pdf_downloaded_dark, pdfItems, mTouchListener);
        mListView.setAdapter(mAdapter);
        return rootView;
    }

    /**
     * Abre el PDF de la fila con el visor del sistema, a traves del FileProvider.
     */
    private void abrirDocumento(View v) {
        int position = mListView.getPositionForView(v);
        // A view that is no longer a child of the list, for example after a removal, opens
        // nothing.
        if (position == ListView.INVALID_POSITION) return;
        File file = new File(mDirDescargados, mAdapter.getItem(position).getFileName());

        // Pequeño rebote de la fila pulsada
        ScaleAnimation anim = new ScaleAnimation(0.95f, 1f, 0.95f, 1f, v.getWidth() / 2f, v.getHeight() / 2f);
        anim.setDuration(500);
        anim.setInterpolator(new MyBounceInterpolator(0.2, 20));
        v.startAnimation(anim);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The file sits in private storage, so it is exposed through a FileProvider URI. The
        // read-grant flag lets the viewer open it.
        intent.setDataAndType(FileProvider.getUriForFile(myContext, WidgetDNIeMainActivity.AUTHORITY, file), WidgetDNIeMainActivity.MIME_TYPE_PDF);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(myContext, "No hay ninguna aplicación para abrir PDF", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Toque: abre el documento. Deslizamiento horizontal: muestra el banner de borrado y, pasado
     * un cuarto del ancho, borra la fila.
     */
    private final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        private float mDownX;
        private int mSwipeSlop = -1;

        @Override
        public boolean onTouch(final View v, MotionEvent event) {
            // The slop is read lazily on the first touch, once a Context is certainly available.
            if (mSwipeSlop < 0) mSwipeSlop = ViewConfiguration.get(myContext).getScaledTouchSlop();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Returning false refuses the rest of this gesture for the row.
                    if (mItemPressed) return false; // Solo una fila a la vez
                    mItemPressed = true;
                    mDownX = event.getX();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    v.setAlpha(1);
                    v.setTranslationX(0);
                    mBackgroundContainer.hideBackground();
                    mItemPressed = false;
                    mSwiping = false;
                    break;
                case MotionEvent.ACTION_MOVE: {
                    // getX is relative to a view that has already moved by its translation, so the
                    // translation is added back. Example: down at 100, row shifted 40, finger now
                    // at x 80 inside the row; 80 + 40 - 100 = 20 px of drag.
                    float deltaX = event.getX() + v.getTranslationX() - mDownX;
                    if (!mSwiping && Math.abs(deltaX) > mSwipeSlop) {
                        mSwiping = true;
                        // Stops the ListView from taking the gesture as a vertical scroll once a
                        // horizontal drag has begun.
                        mListView.requestDisallowInterceptTouchEvent(true);
                        mBackgroundContainer.showBackground(v.getTop(), v.getHeight());
                    }
                    if (mSwiping) {
                        v.setTranslationX(deltaX);
                        // Fades to zero at half the width. With a 400 px row and a 100 px drag,
                        // alpha is 1 - 200/400 = 0.5. Math.max(1, ...) avoids dividing by zero
                        // before layout.
                        v.setAlpha(Math.max(0f, 1 - 2 * Math.abs(deltaX) / Math.max(1, v.getWidth())));
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    mItemPressed = false;
                    if (!mSwiping) {
                        abrirDocumento(v);
                        break;
                    }
                    float deltaX = event.getX() + v.getTranslationX() - mDownX;
                    // With a 400 px row, a release beyond 100 px either way removes the row.
                    final boolean remove = Math.abs(deltaX) > v.getWidth() / 4f;
                    // Disabled until the animation's end action or animateRemoval re-enables it,
                    // so no other row can be touched meanwhile.
                    mListView.setEnabled(false);
                    v.animate().setDuration(SWIPE_DURATION).alpha(remove ? 0 : 1)
                            .translationX(remove ? Math.signum(deltaX) * v.getWidth() : 0)
                            .withEndAction(() -> {
                                // The view is reset before removal because the ListView recycles
                                // row views for other items.
                                v.setAlpha(1);
                                v.setTranslationX(0);
                                if (remove) {
                                    animateRemoval(v);
                                } else {
                                    mBackgroundContainer.hideBackground();
                                    mSwiping = false;
                                    mListView.setEnabled(true);
                                }
                            });
                    break;
                }
                // Other actions are not consumed and pass to the list.
                default:
                    return false;
            }
            return true;
        }
    };

    /**
     * Borra el fichero y su fila, y desliza las filas restantes hasta su nueva posicion.
     */
    private void animateRemoval(View viewToRemove) {
        int first = mListView.getFirstVisiblePosition();
        // The removed row is skipped, so only surviving rows get an entry.
        for (int i = 0; i < mListView.getChildCount(); ++i) {
            View child = mListView.getChildAt(i);
            if (child != viewToRemove) mItemIdTopMap.put(mAdapter.getItemId(first + i), child.getTop());
        }
        PDFItem item = mAdapter.getItem(mListView.getPositionForView(viewToRemove));
        new File(mDirDescargados, item.getFileName()).delete();
        // Removing the item from the adapter triggers a new layout. The pre-draw listener below
        // sees the rows after that layout but before they are drawn.
        mAdapter.remove(item);

        mListView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself so it runs for this one layout only.
                mListView.getViewTreeObserver().removeOnPreDrawListener(this);
                int first = mListView.getFirstVisiblePosition();
                for (int i = 0; i < mListView.getChildCount(); ++i) {
                    View child = mListView.getChildAt(i);
                    // Rows that were off screen before the removal have no entry and appear
                    // without animation.
                    Integer startTop = mItemIdTopMap.get(mAdapter.getItemId(first + i));
                    if (startTop != null && startTop != child.getTop()) {
                        // Each row is moved back to its old top and then animated to zero. A row
                        // that was at 300 px and is now at 200 px starts at +100 and slides up.
                        child.setTranslationY(startTop - child.getTop());
                        child.animate().setDuration(MOVE_DURATION).translationY(0);
                    }
                }
                mItemIdTopMap.clear();
                mBackgroundContainer.hideBackground();
                mSwiping = false;
                mListView.setEnabled(true);
                // Returning true lets this frame draw with the rows already at their offsets.
                return true;
            }
        });
    }
}
