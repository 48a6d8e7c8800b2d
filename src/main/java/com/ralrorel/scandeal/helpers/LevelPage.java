/*
 * Page constants, most of which have a matching "_sub_page" constant; CashBack_sub_page has no
 * top-level partner.
 */
package com.ralrorel.scandeal.helpers;

public enum LevelPage {
    Home,
    Settings,
    Automat,
    Accounts,
    Sale,
    QRCode,
    Tringelt,
    AddCredits,
    Bonus,
    Crepat,
    Storno,
    Accounts_sub_page,
    CreateReservation,
    Automat_sub_page,
    AddAccount,
    AddAccount_sub_page,
    CreateReservation_sub_page,
    Sale_sub_page,
    CashBack_sub_page,
    Tringelt_sub_page,
    AddCredits_sub_page,
    Crepat_sub_page,
    Storno_sub_page,
    Matrom,
    Matrom_sub_page,
    Settings_sub_page
}
