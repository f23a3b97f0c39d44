package me.fenvoza.library.communication;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailHandler
{
	private WeakReference<MessageAPI> apiRef;


	private String mailServer;
	private String serverPort;
	private String uName;
	private String pass;
	final int delay = 5000;
	private int interval;
	final Handler handler = new Handler();
	final Runnable pollTask = new Runnable()
	{                   

		@Override
		public void run()
		{          
			Log.i("MessageAPI", "scheduled run");
			String[] args = {mailServer, serverPort, uName, pass};
			new MailAsyncTask().execute(args);
			handler.postDelayed(this, interval);
		}
	};
	public MailHandler(MessageAPI api, String mailServer, String serverPort,
			String uName, String pass, int interval)
	{
		super();
		this.mailServer = mailServer;
		this.serverPort = serverPort;
		this.uName = uName;
		this.pass = pass;
		this.interval = interval;
		apiRef = new WeakReference<MessageAPI>(api);
		if (interval != -1)
		{
			handler.postDelayed(pollTask, delay);
		}
	}

	public boolean sendMail(String msg, String receiver)
	{
		boolean sent;
		try
		{
			Properties props = new Properties();
			props.put("mail.smtp.host", mailServer);
			props.put("mail.smtp.port", serverPort);
			props.put("mail.smtp.auth", "true");
			props.put("mail.smtp.starttls.enable", "true");

			Session session = Session.getInstance(props, new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(uName, pass);
				}
			});
			Message message = new MimeMessage(session);
			message.setFrom(new InternetAddress(uName));
			message.setRecipients(Message.RecipientType.TO,
					InternetAddress.parse(receiver));
			message.setSubject("Automated Simplephone mail");
			message.setText(msg);

			Transport.send(message);
			sent = true;
		}
		catch (Exception ex)
		{
			Log.e("MessageAPI", "Exception while connecting to mail server - send method");
			ex.printStackTrace();
			sent = false;
		}

		return sent;
	}

	public void cancelTimer() {
		handler.removeCallbacks(pollTask);
	}

	private class MailAsyncTask extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			if (params.length == 4) {
				Log.i("MessageAPI", "Started AsyncTast with params:" +
						params[0]+" "+params[1]+" "+params[2]);
				try {
					Properties props = new Properties();
					props.setProperty("host", params[0]);
					props.setProperty("port", params[1]);
					props.setProperty("mail.imaps.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
					props.setProperty("mail.imaps.socketFactory.fallback", "false");

					Store store = Session.getInstance(props).getStore("imaps");
					store.connect(params[0], params[2], params[3]);
					Folder inbox = store.getFolder( "Inbox" );
					inbox.open( Folder.READ_WRITE );
					Message mResults[] = inbox.getMessages();
					Log.i("MessageAPI", "Checking mails...");
					messageLoop:    for (int index = mResults.length - 1; index >= 0; index--) {
						if (mResults[index].getSubject().startsWith("@")) {
							String message;
							if(mResults[index].getFlags().contains(Flags.Flag.SEEN)) {
								// we have already taken care of it, so we simply break the loop.
								break messageLoop;
							}
							message = mResults[index].getSubject() + " ";
							String sender = mResults[index].getFrom()[0].toString();
							String temp = "";
							try {
								temp = getText(mResults[index]); 
								//remove html markup
								temp = temp.replaceAll("\\<.*?>","");
							} catch (Exception e) {
								Log.i("MessageAPI", "exception while parsing mail message body");
								e.printStackTrace();
							}
							if (temp == null) {
								temp = "";
							}
							message += temp;
							Log.i("MessageAPI", "control mail "+message+";from "+sender);
							apiRef.get().receive(message, sender, MessageAPI.Transport.MAIL);
							//mark as read and delete mail after reading it
							mResults[index].setFlag(Flags.Flag.SEEN, true);
							mResults[index].setFlag(Flags.Flag.DELETED, true);
						}
					}
					Log.i("MessageAPI", "Done checking mails");
				}
				catch (Exception ex) {
					Log.e("MessageAPI", "Exception while connecting to mail server");
					ex.printStackTrace();
				}
			}
			else {
				Log.e("MessageAPI", "Started AsyncTast with no or not enough params");
			}
			return null;
		}

		/**
		 * Return the primary text content of the message.
		 */
		private String getText(Part p) throws MessagingException, IOException {
			String text = null;
			
			if (p.isMimeType("text/*")) {
				return (String) p.getContent();
			}
			if (p.isMimeType("multipart/alternative")) {
				// prefer html text over plain text
				Multipart mp = (Multipart) p.getContent();
				for (int i = 0; i < mp.getCount(); i++) {
					Part bp = mp.getBodyPart(i);
					if (bp.isMimeType("text/plain")) {
						if (text == null)
							text = getText(bp);
						continue;
					} else if (bp.isMimeType("text/html")) {
						String html = getText(bp);
						if (html != null)
							return html;
					} else {
						return getText(bp);
					}
				}
				return text;
			} else if (p.isMimeType("multipart/*")) {
				Multipart mp = (Multipart) p.getContent();
				for (int i = 0; i < mp.getCount(); i++) {
					text = getText(mp.getBodyPart(i));
					if (text != null)
						return text;
				}
			}
			
			return text;
		}
	}
}
