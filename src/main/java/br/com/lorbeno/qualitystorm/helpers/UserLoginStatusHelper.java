/*
 * Decides whether a user may log in, chooses the dialog text for a refusal, and resolves the
 * user's execution mode. getLoginStatus first asks the server for the account status on a
 * background engine and blocks until it answers, then converts that value into a login status.
 * Only when that result is 0 does it run local checks against the stored user record, in a fixed
 * order, and some of those checks change and save that record. getModoExecucao falls back from
 * user to group to company.
 */
package br.com.lorbeno.qualitystorm.helpers;

import android.content.Context;
import android.content.DialogInterface;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.communication.GetUserStatusREST;
import br.com.lorbeno.qualitystorm.database.entities.Empresa;
import br.com.lorbeno.qualitystorm.database.entities.Grupo;
import br.com.lorbeno.qualitystorm.database.entities.User;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.services.processor.ProcessorEngine;
import br.com.lorbeno.qualitystorm.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class UserLoginStatusHelper {

    /**
     * Shared by every call. Remote lookups are submitted here, and the calling thread waits on the
     * result.
     */
    private static ProcessorEngine mNetworkEngine = ProcessorEngine.newSingleThreadPool();

    // Login status 0 means the user may log in; any other value is a reason to refuse.
    public static int getLoginStatus(User user) {
        // The remote result decides first. For example, account status 1 converts to 9, and the
        // local checks are then skipped. A failed or unreachable lookup gives 0, which leaves the
        // decision to the local checks.
        int status = convertAccountStatusToLoginStatus(getRemoteUserStatus(user));
        if (status == 0) {
            if (status == 0 && hasPasswordChanged(user)) {
                status = 4;
            }
            // Runs before the blocked check on purpose. A stored account status of 1, or one this
            // check sets, would also pass the blocked check's nonzero test and report 7 instead of
            // 9.
            if (status == 0 && hasPasswordExpired(user)) {
                status = 9;
            }
            if (status == 0 && isBlockedByAnyReason(user)) {
                status = 7;
            }
            if (status == 0 && isNotConfigured(user)) {
                status = 11;
            }
            if (status == 0 && isUserDisabled(user)) {
                status = 10;
            }
        }
        QLog.d(UserLoginStatusHelper.class, "User [" + user.getUsuario() + "] has PERMISSION status=" + status);
        return status;
    }


    /**
     * Waits on the future until the lookup finishes. Any exception from get, such as an
     * interruption or a failed task, is treated as account status 0.
     */
    private static int getRemoteUserStatus(User user) {
        Callable<Integer> ich = () -> {
            return _getRemoteUserStatus(user);
        };
        Future<Integer> future = mNetworkEngine.submit(ich);
        try {
            return future.get();
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Returns 0 when the app connection is not reachable, when the server returns no user, or when
     * the request throws. The exception is logged, not rethrown.
     */
    private static int _getRemoteUserStatus(User user) {
        int result = 0;
        boolean connected = AppServices.getInstance().getNetworkService().isAppConnectionReachable();
        if (connected) {
            try {
                GetUserStatusREST rest = new GetUserStatusREST();
                User _user = rest.execute(user);
                if (_user != null) {
                    result = _user.getAccountStatus();
                }
            } catch (Exception ex) {
                QLog.e(UserLoginStatusHelper.class, ex);
            }
        }
        return result;
    }

    private static boolean hasPasswordChanged(User user) {
        boolean result = false;
        if (user != null) {
            // The login time comes from the passed user, but the password change time comes from
            // the stored record found by username.
            User usr = User.findByUsuario(user.getUsuario());
            if (usr != null) {
                String lastLogin = user.getLastLogin();
                String passwordChangedAt = usr.getPasswordChangedAt();
                if (lastLogin != null && passwordChangedAt != null) {
                    Date dtLastLogin = DateUtils.parseDateFromIsoDateTime(lastLogin);
                    Date dtPwdChanged = DateUtils.parseDateFromIsoDateTime(passwordChangedAt);
                    // A login that happened before the last password change forces a new sign-in.
                    // The stored last login and password are cleared and saved.
                    if (dtLastLogin.before(dtPwdChanged)) {
                        result = true;
                        usr.setLastLogin(null);
                        usr.setPassword(null);
                        usr.update();
                        QLog.d(UserLoginStatusHelper.class, "User session: password has changed.");
                    }
                }
            }
        }
        return result;
    }

    private static boolean hasPasswordExpired(User user) {
        boolean result = false;
        if (user != null) {
            User usr = User.findByUsuario(user.getUsuario());
            if (usr != null) {
                // A stored account status of 1 counts as expired without any date check.
                if (usr.getAccountStatus()!=null && usr.getAccountStatus()==1) {
                    result = true;
                } else {
                    Empresa empresa = EmpresaHelper.get();
                    // Days-based expiry applies only when the company record exists, expiry is
                    // explicitly true, a day count is set, and a change time is stored.
                    if (empresa != null &&
                            empresa.isExpirePassword() != null &&
                            empresa.isExpirePassword() == true &&
                            empresa.getExpirePasswordDays() != null &&
                            usr.getPasswordChangedAt() != null) {
                        int days = empresa.getExpirePasswordDays();
                        Date dtPwdChanged = DateUtils.parseDateFromIsoDateTime(usr.getPasswordChangedAt());
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(dtPwdChanged);
                        // For example, a change 40 days ago with a 30-day limit gives a deadline
                        // 10 days in the past. That deadline is before now, so the password is
                        // expired.
                        cal.add(Calendar.DAY_OF_MONTH, days);
                        Calendar current = Calendar.getInstance();
                        result = cal.before(current);
                    }
                }

                // Clears the password and change time and sets account status 1. Because the
                // status is saved, later logins hit the status-1 branch directly.
                if (result) {
                    // Password expired
                    usr.setPassword(null);
                    usr.setPasswordChangedAt(null);
                    usr.setAccountStatus(1);
                    usr.setAccountStatusChangedAt(DateUtils.nowIsoDateTime());

                    usr.update();

                    QLog.d(UserLoginStatusHelper.class, "User session: password has expired.");
                }
            }
        }
        return result;
    }

    private static boolean isBlockedByAnyReason(User user) {
        boolean result = false;
        if (user != null) {
            User usr = User.findByUsuario(user.getUsuario());
            if (usr != null) {
                // Any stored account status other than 0 counts. A null status or a missing record
                // counts as not blocked.
                if (usr.getAccountStatus() != null && usr.getAccountStatus() != 0) {
                    result = true;
                }
            }
        }
        return result;
    }

    private static boolean isNotConfigured(User user) {
        boolean result = false;
        if (user != null) {
            User usr = User.findByUsuario(user.getUsuario());
            if (usr != null) {
                // True only for a stored account status of 6. A missing record or a null status
                // gives false.
                if (usr.getAccountStatus() != null && usr.getAccountStatus() == 6) {
                    result = true;
                }
            }
        }
        return result;
    }


    private static boolean isUserDisabled(User user) {
        // Starts as disabled. It becomes false only when a stored record exists and has no
        // disabled time, so a null user or an unknown username counts as disabled.
        boolean result = true;
        if (user != null) {
            User usr = User.findByUsuario(user.getUsuario());
            if (usr != null) {
                if (usr.getDisabledAt() == null) {
                    result = false;
                }
            }
        }
        return result;
    }


    /**
     * Nothing is shown when context is null. The title is always the same.
     */
    public static void showMessage(final Context context, int status, DialogInterface.OnClickListener cl) {
        if (context != null) {
            String title = context.getString(R.string.activity_main_credentials_title);
            // Statuses with no branch of their own, such as 8 or 100 from the conversion, fall
            // through to the user-blocked text.
            String msg = status == 4 ?
                    context.getString(R.string.activity_main_credentials_passwordchanged_message) :
                    (status == 9) ?
                            context.getString(R.string.activity_login_credentials_signin_error_passwordIsExpired) :
                            (status == 6) ?
                                    context.getString(R.string.activity_login_credentials_signin_error_passwordIsEmpty) :
                                    (status == 7) ?
                                            context.getString(R.string.activity_login_credentials_signin_error_userIsBlocked) :
                                            (status == 10) ?
                                                    context.getString(R.string.activity_login_credentials_signin_error_userIsDisabled) :
                                                    (status == 11) ?
                                                            context.getString(R.string.activity_login_credentials_signin_error_userNotConfigured) :
                                                            (status == 12) ?
                                                                    context.getString(R.string.activity_login_credentials_signin_error_userUnauthorized) :
                                                                    context.getString(R.string.activity_login_credentials_signin_error_userIsBlocked);
            if (context != null)
                MessageHelper.okDialog(
                        context,
                        title,
                        msg,
                        false,
                        cl);
        }
    }

    // Execution mode 3 means the mode is taken from the user's group, or from the company.
    public static int getModoExecucao(User _user) {
        int result;

        // A null user takes the company's mode directly.
        if (_user != null) {
            int exec = _user.getModoExecucao();
            // Mode 3 defers to the group. A missing group, or a group that also holds 3, defers to
            // the company.
            if (exec == 3) {
                Grupo grupo = Grupo.findById(Grupo.class, _user.getGrupoId());
                if (grupo == null) {
                    Empresa empresa = EmpresaHelper.get();
                    result = empresa.getModoExecucao();
                } else {
                    if (grupo.getModoExecucao() == 3) {
                        Empresa empresa = EmpresaHelper.get();
                        result = empresa.getModoExecucao();
                    } else {

                        // Group modes 0 to 2 are used as they are. Any other group value keeps the
                        // user's own value, which is 3 here. For example, group 5 gives 3.
                        switch(grupo.getModoExecucao()){
                            case 0:
                                result = 0;
                                break;

                            case 1:
                                result = 1;
                                break;

                            case 2:
                                result = 2;
                                break;

                            default:
                                result = exec;
                        }
                    }
                }
            } else {
                result = exec;
            }
        } else {
            Empresa empresa = EmpresaHelper.get();
            result = empresa.getModoExecucao();
        }
        return result;
    }

    /**
     * Maps the server's account status to a login status, so that showMessage can pick text for
     * it. Status 4 and status 5 both give 7. Any unlisted value, such as 42, gives 100.
     */
    private static int convertAccountStatusToLoginStatus(int accountStatus){
        int result;
        switch(accountStatus){
            case 1:
                result = 9;
                break;

            case 2:
                result = 6;
                break;

            case 3:
                result = 8;
                break;

            case 4:
            case 5:
                result = 7;
                break;

            case 0:
                result = 0;
                break;

            case 6:
                result = 11;
                break;


            default:
                result = 100;

        }
        return result;
    }
}
