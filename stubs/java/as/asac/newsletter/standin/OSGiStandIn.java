/**
 * Stand-in for the portal's OSGi framework: Apache Felix as the system bundle (found through
 * ServiceLoader), with a captcha provider that compares the request's captchaText parameter with
 * the text kept in the session.
 */
package as.asac.newsletter.standin;

import com.liferay.captcha.provider.CaptchaProvider;
import com.liferay.portal.kernel.captcha.Captcha;
import com.liferay.portal.kernel.captcha.CaptchaException;
import com.liferay.portal.kernel.captcha.CaptchaTextException;
import com.liferay.portal.kernel.module.util.SystemBundleProvider;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.WebKeys;

import java.nio.file.Files;

import java.util.Map;
import java.util.Objects;

import javax.portlet.PortletRequest;

import javax.servlet.http.HttpServletRequest;

import org.apache.felix.framework.FrameworkFactory;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Starts an Apache Felix framework once, on first call, with storage in a temporary folder, and
 * registers a captcha provider whose check throws CaptchaTextException unless the request's
 * captchaText parameter equals the session's captcha text.
 */
public class OSGiStandIn implements SystemBundleProvider {

	@Override
	public synchronized Bundle getSystemBundle() {
		if (_framework != null) {
			return _framework;
		}

		try {
			_framework = new FrameworkFactory().newFramework(
				Map.of(
					Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString(),
					"felix.service.urlhandlers", "false"));

			_framework.start();
		}
		catch (Exception exception) {
			throw new IllegalStateException(exception);
		}

		Captcha captcha = Proxies.service(Captcha.class, new SessionCaptcha());

		_framework.getBundleContext().registerService(CaptchaProvider.class, () -> captcha, null);

		return _framework;
	}

	@Override
	public int order() {
		return 1;
	}

	public static class SessionCaptcha {
		public void check(HttpServletRequest httpServletRequest)
			throws CaptchaException {

			Object captchaText = httpServletRequest.getSession().getAttribute(WebKeys.CAPTCHA_TEXT);

			if ((captchaText == null) || !Objects.equals(
					captchaText, httpServletRequest.getParameter("captchaText"))) {

				throw new CaptchaTextException();
			}
		}

		public void check(PortletRequest portletRequest)
			throws CaptchaException {

			check(PortalUtil.getHttpServletRequest(portletRequest));
		}

	}

	private static Framework _framework;

}
