/*
 * Builds a panel that offers three ways to contact the shop about one offer: call the shop
 * directly, ask for a callback on a number the user types in, or book an appointment from a list
 * of dates fetched from the network. Each choice button calls animateButtons, which fades out the
 * other buttons and reveals the matching input area. When the fade ends, it runs
 * doActionAfterButtonAnimation, which does the network call or phone action. The host activity or
 * parent fragment must implement ContactFragmentInteraction, and it is asked to close the panel
 * after a result dialog is dismissed, after a call starts, or from the close button. Each network
 * callback checks isAdded first, so no dialog is built once the fragment has left its activity.
 */
package com.weldalor.viajesdeakpay.Offers;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.weldalor.viajesdeakpay.Contact.Cita;
import com.weldalor.viajesdeakpay.R;
import com.weldalor.viajesdeakpay.Workers.Config;
import com.weldalor.viajesdeakpay.Workers.Network;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferContactFragment extends Fragment {

    /**
     * Views that animateButtons fades, moves or reveals; they are found in onCreateView and must
     * not be used before it.
     */
    private View _callInButton, _callOutButton, _buttonsContainer, _editContainer;
    private View _AppointmentButton, _AppointmentContainer;
    private Button _SendAppointment;
    private Spinner _fechas;
    private String _offerId;
    /**
     * Set in onAttach and cleared in onDetach; every use checks for null, because network
     * callbacks and the delayed close in callToShop can run after detach.
     */
    private ContactFragmentInteraction _delegate;
    /**
     * Holds the fragment itself so anonymous listeners can pass it to the delegate, since this
     * inside them is the listener.
     */
    private OfferContactFragment _this;
    /**
     * Request codes that onRequestPermissionsResult switches on to know which action to retry.
     */
    private final int REQUEST_CALL_PHONE = 1942;
    private final int REQUEST_READ_PHONE_STATE = 1944;
    private EditText _phoneNumber;
    private TextView _textCallInButton;
    private TextView _textAppointmentButton;
    private TextView _textMail;
    private TextView _textTlf;
    /**
     * Guard so only one choice animation runs; animateButtons sets it false and only the close
     * button sets it back to true.
     */
    private boolean anim = true;

    public OfferContactFragment() {
        // Required empty public constructor
    }

    /**
     * Puts the offer id in the arguments bundle rather than a field, so onCreate can read it back
     * after the fragment is recreated.
     */
    public static OfferContactFragment newInstance(String offerId) {
        OfferContactFragment f = new OfferContactFragment();
        Bundle args = new Bundle();
        args.putString("offerId", offerId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _this = this;
        // With no arguments the id becomes an empty string, not null, so the network calls below
        // always get a string.
        _offerId = getArguments() != null ? getArguments().getString("offerId") : "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.offer_contact_fragment, container, false);
        _AppointmentContainer = v.findViewById(R.id.appointmentContainer);
        _fechas=(Spinner) v.findViewById(R.id.spinner);
        _textMail=(TextView) v.findViewById(R.id.email_App);
        _textTlf=(TextView) v.findViewById(R.id.phone_numberApp);
        _SendAppointment = (Button) v.findViewById(R.id.send_button);
        // Appointment request: both email and phone must be non-blank; they are saved to Config
        // before the request goes out.
        _SendAppointment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = "";
                String date = "";
                String email=_textMail.getText().toString().trim();
                String phone=_textTlf.getText().toString().trim();
                if (!email.isEmpty() && !phone.isEmpty())
                {
                    Config.instance().saveUserEmail(email);
                    Config.instance().saveUserPhoneNumber(phone);
                    // If the spinner has no selected item, for example because the dates have not
                    // loaded yet, value and date stay empty and the request is still sent.
                    if(_fechas.getSelectedItem()!=null)
                    {
                        Cita cita = (Cita) _fechas.getSelectedItem();
                        value = cita.getValue();
                        date = cita.getFecha();
                    }

                    // Copied into a final local so the anonymous callback can use it in the
                    // success text.
                    final String finalDate = date;
                    Network.instance().sendCita(_offerId, value, new Network.ApiCallback() {
                        @Override
                        public void onResponse(boolean success, JSONArray data) {
                            // the panel was closed before the answer came
                            if (!isAdded())
                                return;
                            SweetAlertDialog sweetDialog;
                            if (success) {
                                sweetDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE)
                                        .setTitleText(getResources().getString(R.string.recibido_title))
                                        .setContentText(getResources().getString(R.string.recibidoCita_text) + finalDate);
                            } else {
                                sweetDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                        .setTitleText(getResources().getString(R.string.error))
                                        .setContentText(getResources().getString(R.string.no_recibido));
                            }
                            // Closes the panel when the result dialog is dismissed, whether the
                            // request succeeded or failed.
                            sweetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (_delegate != null) {
                                        _delegate.onCloseButton(_this);
                                    }
                                }
                            });
                            sweetDialog.show();
                        }
                    });
                }else{
                    // With a blank email or phone, no request is sent; only a dialog with the
                    // rellene_campos text is shown and the panel stays open.
                    new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE)
                            .setTitleText(getResources().getString(R.string.recibido_title))
                            .setContentText(getResources().getString(R.string.rellene_campos))
                            .show();
                }
            }
        });
        _textAppointmentButton = (TextView) v.findViewById(R.id.text3);


        ImageButton closeButton = (ImageButton) v.findViewById(R.id.close_button);
        Config.instance().setRoundedCorners(closeButton, getResources().getDimensionPixelSize(R.dimen.ofertas_boton_cerrar_height), R.color.fondo_general, 1, R.color.nav_bar_icono);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // anim is reset only inside this null check, so with no delegate the choice
                // buttons stay locked after the first animation.
                if (_delegate != null) {
                    _delegate.onCloseButton(_this);
                    anim = true;
                }
            }
        });
        _buttonsContainer = v.findViewById(R.id.buttons_container);
        _callOutButton = v.findViewById(R.id.callOutButton);
        _callOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Call-out choice: hides the call-in button, moves the call-out button, and then
                // dials the shop.
                animateButtons(true, false);
            }
        });
        _callInButton = v.findViewById(R.id.callInButton);
        _callInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Call-in choice: hides the call-out button and reveals the phone entry box for a
                // callback request.
                animateButtons(false, false);
            }
        });

        _textCallInButton = (TextView) v.findViewById(R.id.text2);
        _AppointmentButton = v.findViewById(R.id.appointment);
        _AppointmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appointment choice: passes callOutClicked as true, so the call-in button is
                // hidden the same way as for a direct call.
                animateButtons(true, true);
            }
        });
        _editContainer = v.findViewById(R.id.edit_container);
        // Starts invisible; the call-in path fades it in and then sets it visible when the fade
        // ends.
        _editContainer.setVisibility(View.INVISIBLE);

        _phoneNumber = (EditText) v.findViewById(R.id.phone_number);
        Config.instance().setRoundedCorners(_phoneNumber, 10, R.color.fondo_general, 2, R.color.nav_bar_icono);
        String phoneNumber = Config.instance().getUserPhoneNumber();
        // A saved number is preferred; otherwise the device line number is tried, which may first
        // ask for READ_PHONE_STATE and fill the field later.
        if (phoneNumber.isEmpty()) {
            tryToGetPhoneNumber();
        } else {
            _phoneNumber.setText(phoneNumber);
        }
        Button continueButton = (Button) v.findViewById(R.id.continue_button);
        Config.instance().setRoundedCorners(continueButton, 10, R.color.nav_bar_texto);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = _phoneNumber.getText().toString().trim();
                // A blank number does nothing. Otherwise the number is saved and a callback
                // request is sent, and dismissing the result dialog closes the panel.
                if (!phone.isEmpty()) {
                    Config.instance().saveUserPhoneNumber(phone);
                    Network.instance().sendCallMeRequest(_offerId, new Network.ApiCallback() {
                        @Override
                        public void onResponse(boolean success, JSONArray data) {
                            // the panel was closed before the answer came
                            if (!isAdded())
                                return;
                            SweetAlertDialog sweetDialog;
                            if (success) {
                                sweetDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE)
                                        .setTitleText(getResources().getString(R.string.recibido_title))
                                        .setContentText(getResources().getString(R.string.recibido_text));
                            } else {
                                sweetDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                        .setTitleText(getResources().getString(R.string.error))
                                        .setContentText(getResources().getString(R.string.no_recibido));
                            }
                            sweetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (_delegate != null) {
                                        _delegate.onCloseButton(_this);
                                    }
                                }
                            });
                            sweetDialog.show();
                        }
                    });
                }
            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The delegate is looked up on the host context first and then on the parent fragment; if
        // neither implements the interface, attaching fails with an exception.
        if (context instanceof ContactFragmentInteraction) {
            _delegate = (ContactFragmentInteraction) context;
        } else if (getParentFragment() instanceof ContactFragmentInteraction) {
            _delegate = (ContactFragmentInteraction) getParentFragment();
        } else {
            throw new RuntimeException(context.toString()
                    + " or " + getParentFragment().toString()
                    + " must implement ContactFragmentInteraction");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that late callbacks see null and do not call a host the fragment has left.
        _delegate = null;
    }

    /**
     * The fragment passes itself as sender, so a host that shows several panels can tell which one
     * to close.
     */
    public interface ContactFragmentInteraction {

        void onCloseButton(Fragment sender);

    }

    /**
     * Without permission, it only asks for it, and onRequestPermissionsResult calls this method
     * again if it is granted. With permission, it strips spaces and '?' from the line number and
     * keeps its last 9 characters. For example, a 12-character result loses its first 3
     * characters. A null or empty number leaves the field unchanged.
     */
    private void tryToGetPhoneNumber() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE);
        } else {
            TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            String pn = tMgr.getLine1Number();
            if (pn != null && !pn.isEmpty()) {
                // sanity checks
                pn = pn.replace(" ", "").replace("?", "");
                if (pn.length() > 9) {
                    // keep only the last 9 digits
                    pn = pn.substring(pn.length() - 9);
                }
                _phoneNumber.setText(pn);
            }
        }
    }

    /**
     * hideView and moveView depend on the choice. Call-out hides call-in and moves call-out.
     * Call-in hides call-out and moves call-in. Appointment hides call-in and moves the
     * appointment button. In the first two cases the appointment button also fades out; for
     * appointment the call-out button fades out instead.
     */
    private void animateButtons(final boolean callOutClicked, final boolean appointment) {
        if (anim) {
            anim = false;
            final View hideView = callOutClicked ? _callInButton : _callOutButton;
            final View moveView = appointment ? _AppointmentButton : (callOutClicked ? _callOutButton : _callInButton);

            // AlphaAnimation does not keep its end state here, so the listener sets the real
            // visibility when the fade ends; otherwise the faded views would reappear.
            Animation fadeOutHideView = getFadeAnimation(true);
            fadeOutHideView.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    hideView.setVisibility(View.INVISIBLE);
                    if (!appointment)
                        _AppointmentButton.setVisibility(View.INVISIBLE);
                    else {
                        _callOutButton.setVisibility(View.INVISIBLE);
                        _textAppointmentButton.setVisibility(View.INVISIBLE);
                        _AppointmentContainer.setVisibility(View.VISIBLE);

                        // Grows the appointment button from its current height to the appointment
                        // container's height plus 170 px over 500 ms, making room for the date
                        // form inside it.
                        ResizeAnimation resizeAnimation = new ResizeAnimation(_AppointmentButton, _AppointmentContainer.getHeight() + 170 , _AppointmentButton.getHeight());
                        resizeAnimation.setDuration(500);

                        _AppointmentButton.startAnimation(resizeAnimation);
                    }

                    if (!callOutClicked) {
                        _textCallInButton.setVisibility(View.INVISIBLE);
                        _editContainer.setVisibility(View.VISIBLE);
                    }
                    // The follow-up action waits for the fade, so the network call, dial or
                    // keyboard starts only after the layout has changed.
                    doActionAfterButtonAnimation(callOutClicked, appointment);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

            });
            // Call-in only: fades the button label out and the phone entry box in, at the same
            // time as the other buttons fade.
            if (!callOutClicked) {

                Animation fadeOut = getFadeAnimation(true);
                Animation fadeIn = getFadeAnimation(false);
                _textCallInButton.startAnimation(fadeOut);
                _editContainer.startAnimation(fadeIn);

            }

            if (appointment) {
                Animation fadeOut = getFadeAnimation(true);
                Animation fadeIn = getFadeAnimation(false);
                _textAppointmentButton.startAnimation(fadeOut);
                _AppointmentContainer.startAnimation(fadeIn);

            }
            // The same animation object and listener are started on both views that disappear for
            // this choice.
            hideView.startAnimation(fadeOutHideView);
            if (!appointment) {
                _AppointmentButton.startAnimation(fadeOutHideView);
            } else {
                _callOutButton.startAnimation(fadeOutHideView);
            }
            // For call-in, direction is 0, so moveY is just -50. Otherwise a view below the
            // container's top moves up (-1) and one at the top moves down (+1). The height
            // difference is halved in integer arithmetic. For example, a container of 600 and a
            // view of 200 give 200 * -1 - 50 = -250.
            float direction = !callOutClicked ? 0 : moveView.getY() > 0 ? -1 : 1;
            // this is a bit hacky, maybe we should define some padding somwhere
            // instead of using a hard-coded value of 50 here with the -50
            float moveY = (_buttonsContainer.getHeight() - moveView.getHeight()) / 2 * direction - 50;
            // Uses the view property animator with its default duration; translationY keeps the
            // view in its new place after the animation.
            moveView.animate().translationY(moveY);

        }
    }

    /**
     * A fade-out goes from alpha 1 to 0 and a fade-in from 0 to 1, over 400 ms and speeding up.
     */
    private Animation getFadeAnimation(boolean fadeOut) {
        Animation animation = new AlphaAnimation(fadeOut ? 1 : 0, !fadeOut ? 1 : 0);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(400);
        return animation;
    }


    private void doActionAfterButtonAnimation(boolean callOutClicked, boolean appointment) {
        // Appointment: loads the dates for the favorite shop. An empty or missing list shows a
        // warning that cannot be cancelled, and a failed request shows nothing.
        if (appointment) {
            Network.instance().getCitas(Config.instance().getFavoriteShopId(), new Network.ApiCallback() {
                @Override
                public void onResponse(boolean success, JSONArray data) {
                    // the panel was closed before the answer came
                    if (!isAdded())
                        return;

                    if (success) {
                        if (data == null || data.length() == 0) {
                            SweetAlertDialog d = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText(getActivity().getResources().getString(R.string.app_name))
                                    .setContentText(getActivity().getResources().getString(R.string.sin_categorias_msg))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();
                                        }
                                    });

                            d.setCancelable(false);
                            d.setCanceledOnTouchOutside(false);
                            d.show();
                        } else {
                            ArrayList<Cita> list = new ArrayList<>();
                            // Any item lacking "value" or "txt" throws JSONException and is
                            // skipped, so the spinner may list fewer dates than the response held.
                            for (int i = 0; i < data.length(); i++) {
                                try {
                                    JSONObject item=data.getJSONObject(i);
                                    Cita cita = new Cita();
                                    cita.setValue(item.getString("value"));
                                    cita.setFecha(item.getString("txt"));
                                    list.add(cita);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            final HighLightArrayAdapter adapter = new HighLightArrayAdapter(getContext(), R.layout.spinner_item, list);
                            _fechas.setAdapter(adapter);
                            _fechas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
                                    // Tells the adapter which row to highlight the next time the
                                    // drop-down is drawn.
                                    adapter.setSelection(position);
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                }
                            });
                        }
                    }
                }
            });
        } else if (callOutClicked) {
            callToShop();
        } else {
            _phoneNumber.requestFocus();
            if (_phoneNumber.getText().toString().trim().isEmpty()) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }
    }

    /**
     * Without CALL_PHONE, it only asks for it, and a grant retries the call. An empty shop number
     * does nothing. Otherwise it dials, reports the call to the server and ignores the reply, then
     * asks the delegate to close the panel 1000 ms later.
     */
    private void callToShop() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_PHONE);
        } else {
            String phoneNumber = Config.instance().getShopPhoneNumber(Config.instance().getFavoriteShopData());
            if (!phoneNumber.isEmpty()) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + phoneNumber));
                startActivity(callIntent);

                Network.instance().sendCallStatistics(_offerId, new Network.ApiCallback() {

                    @Override
                    public void onResponse(boolean success, JSONArray data) {
                    }

                });

                // close the fragment after a short delay
                Handler handler = new Handler();
                // The Handler is made on the calling thread, here the UI thread from a click or
                // permission result, so the close runs there after the delay.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (_delegate != null) {
                            _delegate.onCloseButton(_this);
                        }
                    }
                }, 1000);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_READ_PHONE_STATE:
                // Read-phone-state: on a grant the number lookup is retried; a denial is ignored
                // and the field stays as it is.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    tryToGetPhoneNumber();
                }
                break;
            case REQUEST_CALL_PHONE:
                {
                    // Call-phone: on a grant the call is retried; a denial shows a warning dialog
                    // built from the share-button strings.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        callToShop();
                    } else {
                        new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                                .setTitleText(getResources().getString(R.string.boton_compartir))
                                .setContentText(getResources().getString(R.string.no_permiso_compartir))
                                .show();
                    }
                }
                break;
        }
    }
    /**
     * Array adapter that shades the drop-down row at mSelectedIndex light gray; -1 means no row is
     * shaded.
     */
    class HighLightArrayAdapter extends ArrayAdapter {
        private int mSelectedIndex = -1;
        public HighLightArrayAdapter(Context context, int resource, ArrayList objects) {
            super(context, resource, objects);
        }
        public void setSelection(int position) {
            mSelectedIndex = position;
            // Redraws the open list so the shading moves to the new row.
            notifyDataSetChanged();
        }
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View itemView = super.getDropDownView(position, convertView, parent);

            if (position == mSelectedIndex) {
                itemView.setBackgroundColor(Color.rgb(211, 211, 211));
            } else {
                // Recycled row views are reset to transparent so an old highlight does not stay on
                // another row.
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
            return itemView;
        }
    }

    /**
     * Animates a view's layout height linearly from startHeight to targetHeight, changing its
     * layout params each frame.
     */
    public class ResizeAnimation extends Animation {
        final int targetHeight;
        View view;

        int startHeight;

        public ResizeAnimation(View view, int targetHeight, int startHeight) {
            this.view = view;
            this.targetHeight = targetHeight;
            this.startHeight = startHeight;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // For example, from 100 to 300 at interpolatedTime 0.5 gives 100 + 200 * 0.5 = 200.
            int newHeight = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
            view.getLayoutParams().height = newHeight;
            view.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

}
