/*
 * Stand-in for the deployment web service of the server that deployBPR type="webservice" calls.
 * It is not that server: it is a small program, used to run and test deployBPR, that takes the
 * task's SOAP request, stores the archive and answers with a deployment summary of what arrived.
 *
 * Start: java stubs/DeployService.java <port> <folder> [<username> <password>]
 * It listens on 127.0.0.1 (port 0: any free port), prints the URL to give as toURL as its first
 * line and serves POSTs at any path until it is stopped.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DeployService {

   /** Namespace of the deployBprInput request element (AeDeployBPRTask.DEPLOY_SCHEMA_NS). */
   private static final String DEPLOY_SCHEMA_NS =
      "http://schemas.active-endpoints.com/activebpeladmin/2007/01/activebpeladmin.xsd"; //$NON-NLS-1$

   private final Path mFolder;
   private final String mCredentials;

   private DeployService(Path aFolder, String aUsername, String aPassword) {
      mFolder = aFolder;
      mCredentials = aUsername == null ? null : "Basic " + Base64.getEncoder().encodeToString( //$NON-NLS-1$
            (aUsername + ":" + aPassword).getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
   }

   public static void main(String[] aArgs) throws IOException {
      DeployService service = new DeployService(Path.of(aArgs[1]),
            aArgs.length > 3 ? aArgs[2] : null, aArgs.length > 3 ? aArgs[3] : null);
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(aArgs[0])), 0); //$NON-NLS-1$
      server.createContext("/", service::handle); //$NON-NLS-1$
      server.start();
      System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/deploy"); //$NON-NLS-1$ //$NON-NLS-2$
      System.out.flush();
   }

   private void handle(HttpExchange aExchange) throws IOException {
      try {
         if (mCredentials != null && !mCredentials.equals(aExchange.getRequestHeaders().getFirst("Authorization"))) { //$NON-NLS-1$
            send(aExchange, 401, "text/plain", "Unauthorized"); //$NON-NLS-1$ //$NON-NLS-2$
         } else {
            String summary = deploy(aExchange.getRequestBody().readAllBytes());
            send(aExchange, 200, "text/xml; charset=utf-8", //$NON-NLS-1$
                  "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>" //$NON-NLS-1$
                  + "<ns:deployBprInputResponse xmlns:ns=\"" + DEPLOY_SCHEMA_NS + "\"><ns:response>" //$NON-NLS-1$ //$NON-NLS-2$
                  + escape(summary) + "</ns:response></ns:deployBprInputResponse></soapenv:Body></soapenv:Envelope>"); //$NON-NLS-1$
         }
      } catch (Exception e) {
         send(aExchange, 500, "text/plain", String.valueOf(e)); //$NON-NLS-1$
      }
   }

   /** Stores the archive of the request and returns the deployment summary of what arrived. */
   private String deploy(byte[] aRequest) throws Exception {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      Document request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(aRequest));
      Element input = (Element) request.getElementsByTagNameNS(DEPLOY_SCHEMA_NS, "deployBprInput").item(0); //$NON-NLS-1$
      String filename = input.getElementsByTagNameNS("*", "bprFilename").item(0).getTextContent().trim(); //$NON-NLS-1$ //$NON-NLS-2$
      String base64 = input.getElementsByTagNameNS("*", "base64File").item(0).getTextContent(); //$NON-NLS-1$ //$NON-NLS-2$
      byte[] archive = Base64.getMimeDecoder().decode(base64);
      Files.write(mFolder.resolve(filename), archive);

      int count = 0;
      try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
         while (zip.getNextEntry() != null) {
            count++;
         }
      } catch (IOException e) {
         count = 0;
      }
      if (count == 0) {
         return "<deploymentSummary numErrors=\"1\"><globalMessages>" + escape(filename) //$NON-NLS-1$
               + " is not a valid archive.</globalMessages></deploymentSummary>"; //$NON-NLS-1$
      }
      return "<deploymentSummary numErrors=\"0\"><globalMessages>" + escape(filename) + " deployed with " //$NON-NLS-1$ //$NON-NLS-2$
            + count + " entries.</globalMessages></deploymentSummary>"; //$NON-NLS-1$
   }

   private static String escape(String aText) {
      return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
   }

   private static void send(HttpExchange aExchange, int aStatus, String aType, String aBody) throws IOException {
      byte[] body = aBody.getBytes(StandardCharsets.UTF_8);
      aExchange.getResponseHeaders().set("Content-Type", aType); //$NON-NLS-1$
      aExchange.sendResponseHeaders(aStatus, body.length);
      try (OutputStream out = aExchange.getResponseBody()) {
         out.write(body);
      }
   }
}
