/*
 * Fills a sale's detail view from a SaleModel and wires its taps. Tapping the image either
 * reserves the sale or, for advertisements, opens a URL or the branch list. The branch button asks
 * the server for branches and flips to the included branch page, and onBackPressed flips back.
 * reserve posts the reservation and then opens a returned URL or shows the reservation; a
 * "no_account" error offers to add an account first. createReservation asks for confirmation
 * before reserving, except for token reservations.
 */
package com.ralrorel.scandeal.customer.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.customer.adapters.BranchAdapter;
import com.ralrorel.scandeal.customer.components.CompanyImage;
import com.ralrorel.scandeal.customer.components.SaleImage;
import com.ralrorel.scandeal.helpers.ApiResponseHandler;
import com.ralrorel.scandeal.helpers.ApiRestClient;
import com.ralrorel.scandeal.helpers.LevelPage;
import com.ralrorel.scandeal.helpers.RequestParams;
import com.ralrorel.scandeal.helpers.ScandealAnimator;
import com.ralrorel.scandeal.helpers.ScandealFormater;
import com.ralrorel.scandeal.helpers.SocialHellper;
import com.ralrorel.scandeal.location.LocationManagerService;
import com.ralrorel.scandeal.models.BranchModel;
import com.ralrorel.scandeal.models.NewBranchesModel;
import com.ralrorel.scandeal.models.SaleModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Trieda pre podstranu vytvorenia rezervacie
 */
public class CreateReservationPage
{
  /**
   * Root view that holds both the main group and the included branch page.
   */
  private View view;
  private SaleModel model;
  /**
   * Branch-list page inside view; it stays hidden until getListOfBranchesForSale flips it in.
   */
  private View include;

  /**
   * Konstruktor triedy CreateReservationPage
   */
  public CreateReservationPage(View view, final SaleModel model)
  {
    try {


      this.view = view;
      this.model = model;


      // Hidden at start so only the sale group shows; ScandealAnimator.flipPage later swaps the
      // two.
      include = view.findViewById(R.id.create_reservation_include);
      include.setVisibility(View.GONE);

      // Tapping the company image on the branch page flips back, the same as onBackPressed.
      include.findViewById(R.id.account_branch_detail_image).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
          onBackPressed();
        }
      });



      ((TextView) this.view.findViewById(R.id.create_reservation_name)).setText(model.getName());

      // A zero amount hides the credits and their label; INVISIBLE keeps their layout space.
      if(model.getAmount() != 0)
      {
        ((TextView) this.view.findViewById(R.id.create_reservation_credits)).setText(ScandealFormater.formatDouble(model.getAmount()));
        this.view.findViewById(R.id.create_reservation_credits).setVisibility(View.VISIBLE);
        this.view.findViewById(R.id.create_reservation_info_label1).setVisibility(View.VISIBLE);
      }
      else
      {
        this.view.findViewById(R.id.create_reservation_credits).setVisibility(View.INVISIBLE);
        this.view.findViewById(R.id.create_reservation_info_label1).setVisibility(View.INVISIBLE);
      }

      ((TextView) this.view.findViewById(R.id.create_reservation_text1)).setText(model.getDescription());

      // The validity text is a label line, then "from" plus the begin date and a newline, then
      // "to" plus the end date. Because fd1 always gets "\n" appended, an empty begin date shows
      // up as fd1 equal to "\n".
      String flabel = MainActivity.activity.getString(R.string.platnost) + "\n";
      String fdateOd = MainActivity.activity.getString(R.string.platnost_od);
      String fd1= model.getDuration_begin() + "\n";
      String fd2 = model.getDuration_end();
      String fdateDo = MainActivity.activity.getString(R.string.platnost_do);


      // Also read later by the detail dialog, so it must stay in scope; when both dates are empty
      // it stays empty.
      SpannableStringBuilder text = new SpannableStringBuilder();

      // With neither date there is nothing to show, so the text view is removed from the layout.
      if(fd1.equals("\n") && fd2.equals(""))
      {
        this.view.findViewById(R.id.create_reservation_text2).setVisibility(View.GONE);
      }
      else
      {
        // Span offsets are lengths of the prefixes already appended. For example, if flabel +
        // fdateOd is 12 characters and fd1 is 11, the first colour runs from 12 to 23, including
        // fd1's newline. The second colour covers fd2 up to the end.
        if(!fd1.equals("\n") && !fd2.equals(""))
        {
          text.append(flabel).append(fdateOd).append(fd1 + fdateDo + fd2);

          text.setSpan(new ForegroundColorSpan(MainActivity.activity.getResources().getColor(R.color.zlta)),(flabel + fdateOd).length(),(flabel + fdateOd).length() + fd1.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


          text.setSpan(new ForegroundColorSpan(MainActivity.activity.getResources().getColor(R.color.zlta)),(flabel + fdateOd + fd1 + fdateDo).length(),(flabel + fdateOd + fd1 + fdateDo + fd2).length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        else if(fd1.equals("\n"))
        {
          text.append(flabel).append(fdateDo + fd2);

          text.setSpan(new ForegroundColorSpan(MainActivity.activity.getResources().getColor(R.color.zlta)),(flabel + fdateDo).length(),(flabel + fdateDo + fd2).length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else if(fd2.equals(""))
        {
          text.append(flabel).append(fdateOd + fd1);
          text.setSpan(new ForegroundColorSpan(MainActivity.activity.getResources().getColor(R.color.zlta)),(flabel + fdateOd).length(),(flabel + fdateOd).length() + fd1.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }


        ((TextView) this.view.findViewById(R.id.create_reservation_text2)).setText(text);
      }







      ((SaleImage) this.view.findViewById(R.id.create_reservation_image)).setImageUrlAndState(model.getFoto(), model.getSold());

      ((SaleImage) this.view.findViewById(R.id.create_reservation_image)).setType(model.getReservation());


      (this.view.findViewById(R.id.create_reservation_in_branches)).setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // The page flips only after the branch request succeeds with at least one branch.
          getListOfBranchesForSale();
        }
      });


      // The share button shows only when there is share data; the subject and data go to
      // SocialHellper.Share.
      if (!model.getShareData().equals(""))
      {
        this.view.findViewById(R.id.create_reservation_share).setVisibility(View.VISIBLE);

        this.view.findViewById(R.id.create_reservation_share).setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            SocialHellper.Share(model.getShareSubject(), model.getShareData());
          }
        });
      }
      else
      {
        this.view.findViewById(R.id.create_reservation_share).setVisibility(View.INVISIBLE);
      }

      // Non-advertisement sales reserve on an image tap. Advertisements open advertiseUrl if it is
      // set, or else show the branch list. Any Throwable, such as a failed activity start, is
      // ignored.
      if(model.getReservation() != SaleModel.RESERVATION_ADVERTISMENT)
      {
        this.view.findViewById(R.id.create_reservation_image).setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {

            createReservation();

          }
        });
      }
      else
      {
        this.view.findViewById(R.id.create_reservation_image).setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
           try
           {
               if(!model.getAdvertiseUrl().equals(""))
               {
                 if(model.isOpenInWebview())
                 {
                   Intent i = new Intent(MainActivity.activity, WebViewActivity.class);
                   // The URL is handed over through WebViewActivity's static field, not the
                   // intent, so it must be set before the activity starts.
                   WebViewActivity.url = model.getAdvertiseUrl();
                   MainActivity.activity.startActivityForResult(i, MainActivity.WEBVIEW_RESULT);
                 }
                 else
                 {
                   Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(model.getAdvertiseUrl()));
                   MainActivity.activity.startActivity(i);
                 }
               }
               else
               {
                 getListOfBranchesForSale();
               }
           }catch(Throwable e){}

          }
        });
      }


      // Only when the activity's ratio is below 1.4 does tapping the detail area show the
      // description and the validity text in a dialog.
      if (MainActivity.activity.ratio < 1.4)
      {
        this.view.findViewById(R.id.create_reservation_detail).setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.activity);
            builder.setMessage(model.getDescription() + "\n\n" + (text));

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id)
                      {
                        dialog.dismiss();
                      }
                    }
            );

            final AlertDialog dialog = builder.create();
            dialog.show();
            // The message view is looked up after show(). If the lookup fails, the exception is
            // ignored and the default alignment stays.
            try
            {
              TextView messageText = dialog.findViewById(android.R.id.message);
              messageText.setGravity(Gravity.CENTER);
            }catch(IllegalArgumentException|NullPointerException e){}
          }
        });
      }

      // Token reservations hide the text drawn on the sale image.
      if(model.getReservation() == SaleModel.RESERVATION_WITH_TOKEN)
      {
        ((SaleImage) this.view.findViewById(R.id.create_reservation_image)).setTexVisible(false);
      }


    }catch(Throwable e){}
  }

  /**
   * Posts id_sale to the "createReservation" endpoint. On success, an "open_url" opens in the
   * WebView or the browser, as the existing comment says. Otherwise the reservation named by
   * id_reservation is shown. A malformed response falls back to the Sale page.
   */
  private void reserve()
  {
    RequestParams params = new RequestParams();
    params.put("id_sale", model.getId());

    ApiRestClient.post(MainActivity.activity, "createReservation", params, new ApiResponseHandler(MainActivity.activity)
    {
      @Override
      public void requestSuccess(JSONObject response)
      {
        super.requestSuccess(response);
        try
        {
          // open_in_webview true opens the WebView; false or absent opens the browser.
          if(response.has("open_url"))
          {
            if(response.has("open_in_webview") && response.getBoolean("open_in_webview"))
            {
              Intent i = new Intent(MainActivity.activity, WebViewActivity.class);
              WebViewActivity.url = response.getString("open_url");
              MainActivity.activity.startActivityForResult(i, MainActivity.WEBVIEW_RESULT);
            }
            else
            {
              Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(response.getString("open_url")));
              MainActivity.activity.startActivity(i);
            }
          }
          else
          {
            // A response without id_reservation throws JSONException here, which leads to
            // pressButton(LevelPage.Sale).
            MainActivity.activity.showSaleFromCreateReservation(response.getInt("id_reservation"));
          }
        } catch (JSONException e) {
          MainActivity.activity.pressButton(LevelPage.Sale);
        }
      }

      // The response is final so the dialog's click handler can read the "company" object from it
      // later.
      @Override
      public void requestError(final JSONObject response)
      {
        try
        {
          // A missing error_status gets the default handling.
          if (response.optString("error_status").equals("no_account"))
          {
            // "Yes" maps the response's company object with NewBranchesModel.NewMapBranchesModel
            // and opens the add-account page. A missing company is only logged, after the dialog
            // has already been hidden.
            MainActivity.activity.showAlertDialog(R.string.app_name, response.getString("message"), R.string.yes, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int id)
              {
                try
                {
                  MainActivity.activity.hideAlertDialog();
                  MainActivity.activity.showAddAccountPageFromSale(NewBranchesModel.NewMapBranchesModel(response.getJSONObject("company")));
                }
                catch (JSONException e)
                {
                  Log.e("JSON", e.getMessage());
                }
              }
            }, R.string.no, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int id)
              {
                MainActivity.activity.hideAlertDialog();
              }
            });
          }
          else
          {
            // Every other error status uses the default handling in ApiResponseHandler.
            super.requestError(response);
          }
        }
        catch (JSONException e)
        {
          Log.e("JSON", e.getMessage());
        }


      }
    });
  }

  /**
   * Token reservations are sent at once. All others need a confirmation dialog, and reserve runs
   * only on "yes".
   */
  private void createReservation()
  {

    if(model.getReservation() == SaleModel.RESERVATION_WITH_TOKEN)
    {
      reserve();
    }
    else
    {
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.activity);

      alertDialogBuilder.setMessage(R.string.create_reservation_msg);
      alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          reserve();
        }
      });
      alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int id)
        {
          dialog.dismiss();
        }
      });

      AlertDialog alertDialog = alertDialogBuilder.create();
      alertDialog.show();
    }
  }

  /**
   * Sends the sale id and the location as strings. If reading the location throws, the request
   * still goes out without lat, lon or actual_location; fields put before the failure stay in.
   */
  private void getListOfBranchesForSale()
  {
    RequestParams params = new RequestParams();
    params.put("id_sale", model.getId() + "");
    try{
      params.put("lat", LocationManagerService.getLatitude(true) + "");
      params.put("lon", LocationManagerService.getLongitude(true) + "");
      params.put("actual_location", LocationManagerService.getActual() + "");
    }catch (Throwable e){}

    ApiRestClient.post(MainActivity.activity, "getListOfBranchesForSale", params, new ApiResponseHandler(MainActivity.activity)
    {
      @Override
      public void requestSuccess(JSONObject response)
      {
        // An empty "branches" array sets an empty adapter and returns without flipping, so the
        // user stays on the sale page. A JSONException is only logged, and the page still flips
        // with the branches parsed before the error.
        ArrayList<BranchModel> branchModels = new ArrayList<BranchModel>();
        try
        {
          JSONArray jsonArray = response.getJSONArray("branches");
          if(!(jsonArray.length() == 0))
          {
            for (int i = 0; i < jsonArray.length(); i++)
            {
              branchModels.add(BranchModel.MapBranchModel((jsonArray.getJSONObject(i))));
            }
          }
          else
          {
            ((ListView) include.findViewById(R.id.account_list_branches)).setAdapter(new BranchAdapter(MainActivity.activity, new BranchModel[0]));
            return;
          }
        }
        catch (JSONException e)
        {
          Log.e("JSON", e.getMessage());
        }
        ((TextView) include.findViewById(R.id.account_branch_detail_name)).setText(model.getCompany());

        // branchModels is captured by this listener. posAnimation sets the logo and the list
        // adapter, and presAnimation sets the web text and the handlers that open model.getWeb().
        ScandealAnimator.flipPage(include, view.findViewById(R.id.create_reservation_group), new ScandealAnimator.AnimationListener()
        {
          @Override
          public void posAnimation()
          {
            ((CompanyImage)include.findViewById(R.id.account_branch_detail_image)).setImageUrl(model.getLogo());
            ((ListView)include.findViewById(R.id.account_list_branches)).setAdapter(new BranchAdapter(MainActivity.activity, branchModels.toArray(new BranchModel[branchModels.size()])));
          }

          @Override
          public void presAnimation()
          {
            ((TextView)include.findViewById(R.id.account_company_detail_web)).setText(model.getWeb());

            include.findViewById(R.id.account_branch_detail_name).setOnClickListener(new View.OnClickListener()
            {
              @Override
              public void onClick(View v)
              {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(model.getWeb()));
                MainActivity.activity.startActivity(i);
              }
            });

            include.findViewById(R.id.account_company_detail_web).setOnClickListener(new View.OnClickListener()
            {
              @Override
              public void onClick(View v)
              {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(model.getWeb()));
                MainActivity.activity.startActivity(i);
              }
            });
          }
        });


        // Records that the branch sub-page is now the current level.
        MainActivity.level_page = LevelPage.CreateReservation_sub_page;

      }

    });
  }



  /**
   * Flips the sale group back over the include; level_page is not changed here.
   */
  public void onBackPressed() {
    ScandealAnimator.flipPageBack(view.findViewById(R.id.create_reservation_group), include);
  }
}
