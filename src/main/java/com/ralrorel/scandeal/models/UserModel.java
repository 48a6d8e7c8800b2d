/*
 * Holds a user's profile in static fields, so one user is shared across the whole process.
 * MapUserInfo fills it from JSON and the change methods edit single fields. saveUserModel and
 * restoreUserModel copy it into and out of a Bundle under matching keys. cleanUser resets only the
 * user ID and the Facebook state, so the other fields keep the last user's values until the next
 * mapping or restore.
 */
package com.ralrorel.scandeal.models;

import android.os.Bundle;

import com.ralrorel.scandeal.helpers.LocaleManager;

import org.json.JSONObject;

public class UserModel{
    /**
     * null marks that no user ID is held; cleanUser returns it to null.
     */
    private static String userId=null;
    private static String name;
    private static String email;
    private static String phone;
    private static int maxPayment;
    private static String firstname;
    private static String lastname;
    private static String street;
    private static String city;
    private static String psc;
    private static String ico;
    private static String dic;
    private static String ic_dph;
    private static int pravny_vztah;
    private static int sex;
    private static String title;
    private static String avatar;
    /**
     * Facebook data is kept apart from the profile; setFacebookLogged(false) and cleanUser both
     * drop it.
     */
    private static JSONObject facebookUser = null;
    private static boolean facebookLogged = false;
    /**
     * Stored as the raw ui_lang text and turned into a Lang only when read.
     */
    private static String language;

    public static String getUserId() {
        return userId;
    }

    public static String getName() {
        return name;
    }

    public static String getEmail() {
        return email;
    }

    public static String getPhone() {
        return phone;
    }

    /**
     * Returns the number as text, e.g. 250 gives "250", and "0" when nothing was mapped.
     */
    public static String getMaxPayment() {
        return "" + maxPayment;
    }

    public static JSONObject getFacebookUser() {
        return facebookUser;
    }

    public static void setFacebookUser(JSONObject facebookUser) {
        UserModel.facebookUser = facebookUser;
    }

    public static boolean isFacebookLogged() {
        return facebookLogged;
    }

    /**
     * Setting false also discards facebookUser; setting true keeps whatever object is already
     * stored.
     */
    public static void setFacebookLogged(boolean facebookLogged) {
        if (!facebookLogged)
            UserModel.facebookUser = null;
        UserModel.facebookLogged = facebookLogged;
    }

    public static String getFirstname(){
        return firstname;
    }
    public static String getLastname(){
        return lastname;
    }

    public static String getStreet(){
        return street;
    }

    public static String getCity(){
        return city;
    }

    public static String getPsc() { return psc; }

    public static String getIco(){
        return ico;
    }

    public static String getDic(){ return dic; }

    public static String getTitle(){ return title; }

    public static String getAvatar(){
        return avatar;
    }

    public static String getIc_dph(){
        return ic_dph;
    }

    /**
     * Any NullPointerException raised while converting the stored language text yields
     * Lang.DEFAULT instead.
     */
    public static LocaleManager.Lang getLanguage() {
        try{
            return LocaleManager.String2Lang(language);
        } catch (NullPointerException e){
            return LocaleManager.Lang.DEFAULT;
        }
    }

    public static int getPravny_vztah(){
        return pravny_vztah;
    }

    public static int getSex(){
        return sex;
    }

    /**
     * A missing or mistyped key leaves only that field empty (0 for a number), so no field keeps
     * the previous user's value. "ulica" and "mesto" fill street and city; psc is optional.
     */
    public static void MapUserInfo(JSONObject json) {
        userId = json.optString("userid");
        name = json.optString("name");
        phone = json.optString("phone");
        maxPayment = json.optInt("max_payment");
        email = json.optString("email");
        firstname = json.optString("firstname");
        lastname = json.optString("lastname");
        street = json.optString("ulica");
        city = json.optString("mesto");
        ico = json.optString("ico");
        dic = json.optString("dic");
        ic_dph = json.optString("ic_dph");
        pravny_vztah = json.optInt("pravny_vztah");
        sex = json.optInt("sex");
        title = json.optString("title");
        language = json.optString("ui_lang");
        avatar = json.optString("avatar");
        psc = json.optString("psc");
    }

    public static void changePhone(String phone){
        UserModel.phone = phone;
    }

    public static void changeName(String name){
        UserModel.name = name;
    }

    /**
     * Integer.parseInt throws NumberFormatException for empty or non-numeric text such as "12.5",
     * and the old value then stays in place.
     */
    public static void changeMaxPayment(String maxPayment){
        UserModel.maxPayment = Integer.parseInt(maxPayment);
    }

    /**
     * The display name is rebuilt from both parts with a space added between them. After
     * MapUserInfo, firstname "A" with lastname "" gives "A ".
     */
    public static void changeFirstname(String firstname){
        UserModel.firstname = firstname;
        name = firstname + " " + lastname;
    }

    /**
     * Rebuilds name the same way, overwriting any text set by changeName.
     */
    public static void changeLastname(String lastname){
        UserModel.lastname = lastname;
        name = firstname + " " + lastname;
    }

    public static void changeStreet(String street){
        UserModel.street = street;
    }

    public static void changeCity(String city){
        UserModel.city = city;
    }

    public static void changePsc(String psc) {
        UserModel.psc = psc;
    }

    public static void changeIco(String ico){
        UserModel.ico = ico;
    }

    public static void changeDic(String dic){
        UserModel.dic = dic;
    }

    public static void changeIc_dph(String ic_dph){
        UserModel.ic_dph = ic_dph;
    }

    public static void changeSex(int sex){
        UserModel.sex = sex;
    }

    /**
     * Only the ID and the Facebook fields are reset; name, email, address and the other profile
     * fields remain.
     */
    public static void cleanUser(){
        facebookUser = null;
        facebookLogged = false;
        userId = null;
    }

    /**
     * facebookLogged is neither saved here nor read back in restoreUserModel, so after a restore
     * it keeps its current value.
     */
    public static void saveUserModel(Bundle bundle){
        try{
            bundle.putString("userId",userId);
            bundle.putString("name",name);
            bundle.putString("email",email);
            bundle.putString("phone",phone);
            bundle.putInt("maxPayment",maxPayment);
            bundle.putString("firstname",firstname);
            bundle.putString("lastname",lastname);
            bundle.putString("city",city);
            bundle.putString("street",street);
            bundle.putString("psc",psc);
            bundle.putString("ico",ico);
            bundle.putString("dic",dic);
            bundle.putString("title",title);
            bundle.putString("ic_dph",ic_dph);
            bundle.putString("avatar",avatar);
            bundle.putString("language",language);
            bundle.putInt("pravny_vztah",pravny_vztah);
            bundle.putInt("sex",sex);
            // The Facebook object travels as its JSON text under "fb" and is left out when absent.
            if(facebookUser != null)
                bundle.putString("fb",facebookUser.toString());
        } catch (Throwable e){

        }
    }

    /**
     * A null bundle changes nothing; a missing int key gives 0 and a missing string gives null.
     */
    public static void restoreUserModel(Bundle bundle){
        if (bundle!=null){
            try{
                userId=bundle.getString("userId");
                name=bundle.getString("name");
                email=bundle.getString("email");
                phone=bundle.getString("phone");
                maxPayment=bundle.getInt("maxPayment");
                firstname=bundle.getString("firstname");
                lastname=bundle.getString("lastname");
                city=bundle.getString("city");
                street=bundle.getString("street");
                psc=bundle.getString("psc");
                ico=bundle.getString("ico");
                dic=bundle.getString("dic");
                title=bundle.getString("title");
                ic_dph=bundle.getString("ic_dph");
                avatar=bundle.getString("avatar");
                language=bundle.getString("language");
                pravny_vztah=bundle.getInt("pravny_vztah");
                sex=bundle.getInt("sex");
                // Parsed last, so a failure here comes after every other field is restored. The
                // Throwable is swallowed and facebookUser keeps its previous object.
                facebookUser = new JSONObject(bundle.getString("fb"));
            } catch (Throwable e){

            }
        }
    }
}
