/*
 * Main menu screen: each image button forwards its click to the host activity, which must
 * implement MenuFragmentInteractionListener. A web view shows an optional menu message whose HTML
 * is fetched by a lazily created MenuMessageBuilder whenever the view is created or the fragment
 * resumes. The result is posted to the UI thread, where the message container is shown or hidden.
 * Links in the message open either an external app or GenericWebContentActivity. A crashed
 * renderer for the message web view is removed and destroyed so the app keeps running.
 */
package com.ixdaria.cardgame.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.MenuMessageBuilder;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.cardgame.ui.view.GenericWebContentActivity;
import com.ixdaria.dependencies.DependencyInjector;
import com.galroren.exception.ExceptionHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MenuFragment extends Fragment {
    
    private static final Logger logger = LoggerFactory.getLogger("MenuFragment");
	
	private Analytics analytics;
    private ExceptionHandler exceptionHandler;
    private AppConfig appConfig;
    private Intent plusOneIntent;
    
    /**
     * Set in onAttach and cleared in onDetach. The button handlers call it directly, so they
     * assume the fragment is attached when clicked.
     */
    private MenuFragmentInteractionListener listener;
    
    /**
     * Created on the first refreshMenuMessageView call and reused after that; dismissMessageView
     * needs it to exist.
     */
    private MenuMessageBuilder messageBuilder;
    
    /**
     * True from onResume until onPause.
     */
    private boolean active;

    /**
     * The arguments are an empty Bundle, so the fragment takes no parameters.
     */
    public static MenuFragment newInstance() {
        MenuFragment fragment = new MenuFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    
    public MenuFragment() {
    	super();
    	
    	// Registers under the global id MenuFragment and requests its collaborators by id.
    	DependencyInjector.registerObject(this, "MenuFragment");
    	DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");

        this.active = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	this.active = true;
    	// Each return to the foreground starts a new message download.
    	this.refreshMenuMessageView();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	this.active = false;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	
    	((ImageButton)getView().findViewById(R.id.buttonSinglePlayer)).setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// Each handler only forwards to the listener; the menu actions themselves are
        		// carried out by the host activity.
        		listener.onSinglePlayerButtonPressed();
            }
        });
    	
    	((ImageButton)getView().findViewById(R.id.buttonMultiplayer)).setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		listener.onMultiplayerButtonPressed();
            }
        });
    	
    	((ImageButton)getView().findViewById(R.id.buttonOptions)).setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		listener.onOptionsButtonPressed();
        	}
        });
    	
    	((ImageButton)getView().findViewById(R.id.buttonAchievements)).setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		listener.onAchievementsButtonPressed();
        	}
        });
    	
    	((ImageButton)getView().findViewById(R.id.buttonStats)).setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
        		listener.onStatisticsButtonPressed();
        	}
        });
    	
    	((ImageButton)getView().findViewById(R.id.buttonHelp)).setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		listener.onHelpButtonPressed();
        	}
        });
    	
    	((ImageButton)getView().findViewById(R.id.buttonAstarBanner)).setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		listener.onCompanyInfoButtonPressed();
        	}
        });
    	
    	// Starts the message download, then sets up the web view that showMessageView loads the
    	// HTML into.
    	this.refreshMenuMessageView();
        this.configureWebView();
        
        ((ImageButton)getView().findViewById(R.id.menuMessageWebViewCloseButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The close button hides the message and tells the builder to ignore the current
				// one.
				dismissMessageView();
			}
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here at attach time, with a
            // message naming the activity, instead of failing later on a click.
            listener = (MenuFragmentInteractionListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MenuFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment keeps no reference to a detached activity.
        this.listener = null;
    }
    
    public void refreshMenuMessageView() {
    	if (this.messageBuilder == null) {
    		// The callback may arrive after the fragment is detached or its view destroyed. It
    		// therefore checks for an activity and a view before touching the UI, and switches to
    		// the UI thread because views may only be changed there.
    		this.messageBuilder = new MenuMessageBuilder(new MenuMessageBuilder.MenuMessageHtmlDownloadListener() {
				@Override
				public void onHtmlDownloaded(final boolean showMessage, final String html) {
					Activity activity = getActivity();
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
	    					@Override
	    					public void run() {

                                if (getView() != null) {
                                    if (showMessage) {
                                        // showMessage chooses between displaying the downloaded
                                        // HTML and hiding the container.
                                        showMessageView(html);
                                    } else {
                                        dismissMessageView();
                                    }
                                }
	    					}
	    				});
					}
				}
			});
    	}
    	
		this.messageBuilder.downloadMenuMessageHtml();
    }
    
    public void dismissMessageView() {
    	// Needs a created view and an existing messageBuilder. Both hold once onViewCreated has
    	// run, since it calls refreshMenuMessageView.
    	getView().findViewById(R.id.menuMessageContainer).setVisibility(View.GONE);
    	this.messageBuilder.ignoreCurrentMessage();
    }
    
    public void showMessageView(String html) {
    	WebView menuMessageWebView = (WebView)getView().findViewById(R.id.menuMessageWebView);
    	// After onRenderProcessGone removes the web view from its parent, findViewById no longer
    	// finds it. The message is then skipped and the container is left as it was.
    	if (menuMessageWebView == null) {
    		return;
    	}
    	getView().findViewById(R.id.menuMessageContainer).setVisibility(View.VISIBLE);
    	// Empty base and history URLs; the HTML is loaded as UTF-8 text/html.
    	menuMessageWebView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }
    
    public void configureWebView() {
        final WebView menuMessageWebView = ((WebView)getView().findViewById(R.id.menuMessageWebView));
        
        // JavaScript is enabled for the message HTML, and the view draws on a software layer over
        // a see-through background.
        menuMessageWebView.getSettings().setJavaScriptEnabled(true);
        menuMessageWebView.setBackgroundColor(0); // transparent
        menuMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        menuMessageWebView.setWebViewClient(new WebViewClient() {
        	@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A URL made of the external: prefix followed by a URI has the prefix stripped.
				// The rest is opened with ACTION_VIEW by whichever app handles it.
				if (url != null && url.startsWith("external:")) {
					String targetUrl = url.substring("external:".length());
					view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl)));
				} else {
					// load any other URL in the in-game web content activity
					Intent intent = new Intent(getActivity(), GenericWebContentActivity.class);
					// The same URL is passed as both the content URL and the base URL.
					intent.putExtra("EXTRAS_CONTENT_URL", url);
					intent.putExtra("EXTRAS_BASEURL", url);
					startActivity(intent);
				}

				// Returning true stops the web view from navigating by itself, so the message page
				// stays in place after any link is tapped.
				return true;
            }

            @Override
            public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
                // Only this fragment's web view is handled: it is detached from its parent and
                // destroyed, and showMessageView then finds no web view.
                if (view == menuMessageWebView) {
                    AndroidUtils.trackAnalyticsForOnRenderProcessGone("MenuMessage", detail);
                    if (view.getParent() instanceof ViewGroup) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                    view.destroy();
                    return true;// we handled crash prevention, don't let app crash
                }
                return false;// we did not handle crash prevention, app may crash if process was the main renderer
            }
        });
    }
    
    public void showAlert(String title, String message) {
        // The single OK button has an empty handler, so pressing it only dismisses the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

    /**
     * Host activities must implement this, which onAttach enforces; each method matches one menu
     * button.
     */
    public interface MenuFragmentInteractionListener {
        public void onSinglePlayerButtonPressed();
        
        public void onMultiplayerButtonPressed();
        
        public void onOptionsButtonPressed();
        
        public void onAchievementsButtonPressed();
        
        public void onStatisticsButtonPressed();
        
        public void onHelpButtonPressed();
        
        public void onCompanyInfoButtonPressed();
    }
    
    public void setAnalytics(Analytics analytics) {
		this.analytics = analytics;
	}

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }
}
