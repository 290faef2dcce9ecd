/*
 * Sends one chat message, with an optional Base64 image split into 3000-character chunks. It runs
 * on its own thread, started by SendMessageListener. Each chunk is prefixed "index/lastIndex:" and
 * sent through MessageSender.sendMessage with the signed-in account's details and the peer's reg
 * id from prefs. The text rides on the final chunk only.
 */
package cyralix.servo;

import android.util.Log;

class SendChunksRunnable implements Runnable
{
    final SendMessageListener owner;
    final String imageData;
    final String message;

    @Override
    public void run()
    {
        // Images of 3000 characters or less, or none at all, take the single-send branch at the
        // bottom.
        if (imageData.length() > 3000)
        {
            final int maxChunk = 3000;
            // numChunks is the last chunk index, not the count. For 7000 characters, 6999 / 3000 =
            // 2, giving chunks 0..2 of 3000, 3000 and 1000 characters. For exactly 6000, it gives
            // 1 and two full chunks.
            final int numChunks = (imageData.length() - 1) / maxChunk;

            for (int i = 0; i <= numChunks; i++)
            {
                // The text message goes with the last chunk only.
                if (((i + 1) * maxChunk) >=
                        imageData.length())
                {
                    final String msgChunk = message;
                    // The final chunk takes everything from i * maxChunk to the end. For 7000
                    // characters it is "2/2:" plus the last 1000.
                    final String imageChunk = i +
                            "/" + numChunks + ":" +
                            imageData.substring(
                                    i * maxChunk);

                    MessageSender.sendMessage(
                            msgChunk,
                            imageChunk,
                            ChatActivity.myAccount.getRegId(),
                            ChatActivity.prefs.getString("message_from_reg_id", ""),
                            ChatActivity.myFullName,
                            owner.name,
                            ChatActivity.myEmail,
                            owner.email,
                            owner.offerId);
                } else
                {
                    final String msgChunk = "";
                    // Middle chunks are exactly 3000 characters and carry an empty text, such as
                    // "0/2:" plus characters 0 to 2999.
                    final String imageChunk = i +
                            "/" + numChunks + ":" +
                            imageData.substring(
                                    i * maxChunk,
                                    (i + 1) * maxChunk);

                    MessageSender.sendMessage(
                            msgChunk,
                            imageChunk,
                            ChatActivity.myAccount.getRegId(),
                            ChatActivity.prefs.getString("message_from_reg_id", ""),
                            ChatActivity.myFullName,
                            owner.name,
                            ChatActivity.myEmail,
                            owner.email,
                            owner.offerId);
                }

                try
                {
                    // The 100 ms pause follows every chunk, the last one included.
                    Thread.sleep(100);
                } catch (InterruptedException e)
                {
                    Log.e("Rou", e.toString(), e);
                }
            }
        } else
        {
            // An empty image sends an empty image field; otherwise the prefix "0/0:" marks a
            // single chunk.
            final String msgChunk = message;
            String imageChunk = "";

            if (!imageData.isEmpty())
            {
                imageChunk =  "0/0:" + imageData;
            }

            MessageSender.sendMessage(
                    msgChunk,
                    imageChunk,
                    ChatActivity.myAccount.getRegId(),
                    ChatActivity.prefs.getString("message_from_reg_id", ""),
                    ChatActivity.myFullName,
                    owner.name,
                    ChatActivity.myEmail,
                    owner.email,
                    owner.offerId);
        }
    }

    SendChunksRunnable(SendMessageListener sendMessageListener, String imageDataHere,
                       String messageHere)
    {
        this.owner = sendMessageListener;
        this.imageData = imageDataHere;
        this.message = messageHere;
    }
}
