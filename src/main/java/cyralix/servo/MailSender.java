/*
 * Sends an EmailMessage through the MailService API on a background AsyncTask, stamping it with
 * the send time, and writes SMTP options into the process-wide system properties.
 */
package cyralix.servo;

import android.os.AsyncTask;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;
import java.util.Properties;

import mail.EmailMessage;
import mail.MailService;

public class MailSender {
  Properties smtpProps;

  public MailSender(String host, String username, String password) {
    configure();
  }

  public void sendEmail(EmailMessage emailMessage) {
    new AsyncTask<EmailMessage, Void, Void>() {
      @Override
      protected Void doInBackground(EmailMessage... emailMessages) {
        EmailMessage emailMessage = emailMessages[0];
        // The timestamp is taken in the background just before sending, not when sendEmail is
        // called.
        emailMessage.setTimestamp(AppHelper.currentTimestamp());

        MailService.Builder builder = RequestHelper.configureRequest(new MailService.Builder(new NetHttpTransport(), new GsonFactory(), RequestInitializers.createInitializer()));
        builder.setApplicationName(MyApplication.currentTag);
        MailService service = builder.build();
        System.out.println("Sending an email Async: ");
        try {
          // A failed send is only printed; nothing retries or reports it to the caller.
          service.send(emailMessage).execute();
        } catch (IOException e) {
          e.printStackTrace();
        }
        return null;
      }
    }.execute(emailMessage);
  }

  public void configure() {
    // System.getProperties returns the shared JVM properties object, so these puts apply to the
    // whole process.
    smtpProps = System.getProperties();
    smtpProps.put("mail.smtp.port", "587");
    smtpProps.put("mail.smtp.auth", "true");
    smtpProps.put("mail.smtp.starttls.enable", "true");
  }

}
