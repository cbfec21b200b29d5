/*
 * Turns an XsiException into a toast for the user, choosing the text by the exception's runtime
 * type. Request errors get a second step: their response code picks a fixed string, or the
 * server's own message for an unlisted code, and the code itself is always added on a new line.
 */
package com.welmelin.android.common.display;

import android.content.Context;

import com.belrito.android.xsilibrary.core.ErrorResponse;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.MissingNumberException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;

import uk.co.hihi.connect.R;

import com.belrito.android.support.ToastHelper;

/**
 * XSI errors static helper class.
 */
public final class XsiErrors {

	/**
	 * Shows a human-readable message for an exception returned from the XSI server.
	 *
	 * @param context The context.
	 * @param exception The exception.
	 */
	public static void showXsiError(Context context, XsiException exception)
	{
		// The instanceof tests run in this order, so an exception matching several types takes the
		// first branch that matches.
		if (exception instanceof MissingCredentialsException)
		{
			ToastHelper.show(context, context.getString(R.string.missing_xsi_settings));
		}
		else if (exception instanceof NetworkProblemException)
		{
			ToastHelper.show(context, context.getString(R.string.networkerror));
		}
		else if (exception instanceof XsiRequestException)
		{
			// The instanceof test above guarantees this cast succeeds.
			XsiRequestException xsiException = (XsiRequestException) exception;
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(context.getString(R.string.error));
			ErrorResponse errorResponse = xsiException.getResponse();
			int code = errorResponse.getCode();

			StringBuffer tmpStr = new StringBuffer();
			// Each listed code maps to its own string resource; the default case shows the message
			// carried in the response.
			switch (code)
			{
				case 6004:
				{
					tmpStr.append(context.getString(R.string.bw_error_6004));
					break;
				}
				case 4807:
				{
					tmpStr.append(context.getString(R.string.bw_error_4807));
					break;
				}
				case 5700:
				{
					tmpStr.append(context.getString(R.string.bw_error_5700));
					break;
				}
				case 1116:
				{
					tmpStr.append(context.getString(R.string.bw_error_1116));
					break;
				}
				case 1113:
				{
					tmpStr.append(context.getString(R.string.bw_error_1113));
					break;
				}
				case 111020:
				{
					tmpStr.append(context.getString(R.string.bw_error_111020));
					break;
				}
				case 111021:
				{
					tmpStr.append(context.getString(R.string.bw_error_111021));
					break;
				}
				case 111022:
				{
					tmpStr.append(context.getString(R.string.bw_error_111022));
					break;
				}
				case 111023:
				{
					tmpStr.append(context.getString(R.string.bw_error_111023));
					break;
				}
				case 111024:
				{
					tmpStr.append(context.getString(R.string.bw_error_111024));
					break;
				}
				case 111025:
				{
					tmpStr.append(context.getString(R.string.bw_error_111025));
					break;
				}
				default:
				{
					tmpStr.append(errorResponse.getMessage());
					break;
				}
			}
			// Every request error ends this way. For example, code 1113 gives the bw_error_1113
			// text, a newline, then the error_code string formatted with 1113.
			tmpStr.append("\n").append(context.getString(R.string.error_code, code));

			// No separator is added, so the detail follows the generic error text directly.
			stringBuilder.append(tmpStr);

			ToastHelper.show(context, stringBuilder.toString());
		}
		else if (exception instanceof UnauthorizedXsiException)
		{
			ToastHelper.show(context, context.getString(R.string.unauthorized_please_check_your_credentials));
		}
		else if (exception instanceof MissingNumberException)
		{
			ToastHelper.show(context, context.getString(R.string.nophonenumber));
		}
		else
		{
			// Any other XsiException type gets only the generic error text, with no detail.
			ToastHelper.show(context, context.getString(R.string.error));
		}
	}

}
