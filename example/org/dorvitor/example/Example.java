/*
 * Drives a kernel end to end with caller-supplied parts: a console logger, a map-backed
 * configuration, and one space that resolves "hello" to an endpoint answering "Hello, " plus the
 * identifier, and String-to-Integer conversions to an endpoint answering the text's length. main
 * gives the kernel its configuration and logger and registers the space before it changes state.
 * It then sends, in order, a synchronous request, an asynchronous one awaited with a latch, one
 * needing conversion to Integer, one that does not resolve, and an external request from a second
 * thread while the kernel is in state 3. Every endpoint answers at once through answer.
 */
package org.dorvitor.example;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.dorvitor.container.ILogger;
import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.container.impl.Kernel;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.IRequestor;
import org.dorvitor.request.IResponse;
import org.dorvitor.request.impl.ExpiryFactory;
import org.dorvitor.request.impl.MetaImpl;
import org.dorvitor.request.impl.RequestImpl;
import org.dorvitor.request.impl.RequestResponseFieldsImpl;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.request.impl.ResponseImpl;
import org.dorvitor.urii.IDorviTorException;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.IResolution;
import org.dorvitor.urii.ISpaceWithIdentity;
import org.dorvitor.urii.IVersion;
import org.dorvitor.util.Utils;

/**
 * The library's example: it plays the caller's part (logger, configuration, a space with an
 * endpoint and a transreptor) and runs a few requests through a kernel.
 */
public class Example
  {
  /** A console logger; a message is its key and arguments. */
  static class ConsoleLogger implements ILogger
    {
    public String format(String aKey, Object... aArgs)
      {
      // With no arguments the key is the whole message; otherwise they follow in brackets, so
      // format("k", 1, "x") gives "k [1, x]".
      return aArgs.length == 0 ? aKey : aKey + " " + Arrays.toString(aArgs);
      }

    /**
     * The level is printed as a number and aSource is ignored.
     */
    public void log(int aLevel, Object aSource, String aKey, Object[] aArgs)
      {
      System.out.println("log " + aLevel + ": " + format(aKey, aArgs));
      }

    public void logRaw(int aLevel, Object aSource, String aText)
      {
      System.out.println("log " + aLevel + ": " + aText);
      }
    }

  /** A configuration read from a map. */
  static class MapConfiguration implements IConfiguration
    {
    /**
     * Filled directly by main before the configuration is handed to the kernel.
     */
    final Map<String, String> mValues = new HashMap<String, String>();

    public String getString(String aKey, String aDefault)
      {
      // Missing keys fall back to aDefault; a key mapped to null does too.
      String v = mValues.get(aKey);
      return v == null ? aDefault : v;
      }

    public boolean getBoolean(String aKey, boolean aDefault)
      {
      // The default goes through text and back, so an unset key yields exactly aDefault, while any
      // stored text other than "true" (in any case) gives false.
      return Boolean.parseBoolean(getString(aKey, String.valueOf(aDefault)));
      }

    public int getInt(String aKey, int aDefault)
      {
      // A stored value that is not a decimal int throws NumberFormatException instead of falling
      // back.
      return Integer.parseInt(getString(aKey, String.valueOf(aDefault)));
      }

    public long getLong(String aKey, long aDefault)
      {
      return Long.parseLong(getString(aKey, String.valueOf(aDefault)));
      }
    }

  /** A name as identifier. */
  record Name(String name) implements IIdentifier
    {
    public String toString()
      {
      return name;
      }
    }

  /** A one-number version. */
  record Version(int number) implements IVersion
    {
    public boolean isLessThan(IVersion aOther)
      {
      // aOther must also be a Version, otherwise the cast throws ClassCastException; e.g.
      // Version(1).isLessThan(Version(2)) is true.
      return number < ((Version)aOther).number;
      }

    public boolean isLessOrEqualThan(IVersion aOther)
      {
      return number <= ((Version)aOther).number;
      }

    public boolean isGreaterOrEqualThan(IVersion aOther)
      {
      return number >= ((Version)aOther).number;
      }
    }

  static void answer(IRequest aRequest, Object aRepresentation)
    {
    // Builds a response that never expires and has empty user meta-data, and hands it to the
    // requestor on the calling thread.
    aRequest.getRequestor().onResponse(new ResponseImpl(aRequest, aRepresentation,
      new MetaImpl(ExpiryFactory.getNeverExpired(), new RequestResponseFieldsImpl(0))));
    }

  /** Serves "hello" as a String. */
  static final IEndpoint HELLO = new IEndpoint()
    {
    public void onAsyncRequest(IRequest aRequest)
      {
      // The identifier prints as its name, so the request for "hello" is answered "Hello, hello".
      answer(aRequest, "Hello, " + aRequest.getIdentifier());
      }

    public boolean isThreadSafe()
      {
      return true;
      }
    };

  /** Converts a String representation to its length. */
  static final IEndpoint LENGTH = new IEndpoint()
    {
    public void onAsyncRequest(IRequest aRequest)
      {
      // Value 0 of a verb 32 request is the response to convert; its representation must be a
      // String, which ExampleSpace checks before choosing this endpoint.
      IResponse toConvert = (IResponse)aRequest.getValue(0);
      answer(aRequest, Integer.valueOf(((String)toConvert.getRepresentation()).length()));
      }

    public boolean isThreadSafe()
      {
      // Reported as not thread safe, unlike HELLO.
      return false;
      }
    };

  /**
   * Resolves "hello" to HELLO and String-to-Integer transrepts to LENGTH; anything else gets a
   * null representation.
   */
  static class ExampleSpace implements ISpaceWithIdentity
    {
    public void onAsyncRequest(IRequest aResolveRequest)
      {
      // Value 0 of the verb 128 resolve request is the request being resolved.
      final IRequest toResolve = (IRequest)aResolveRequest.getValue(0);
      IEndpoint endpoint = null;
      // Verb 32 is a conversion request: it resolves to LENGTH only when the response to convert
      // holds a String and an Integer is wanted; for any other verb the identifier name decides.
      if (toResolve.getVerb() == 32)
        {
        Object rep = ((IResponse)toResolve.getValue(0)).getRepresentation();
        if (rep instanceof String && toResolve.getRepresentationClass() == Integer.class)
          {
          endpoint = LENGTH;
          }
        }
      else if (toResolve.getIdentifier().toString().equals("hello"))
        {
        endpoint = HELLO;
        }
      // A final copy is needed because the anonymous IResolution below captures it.
      final IEndpoint resolved = endpoint;
      // A null representation means no endpoint was found; a request for "missing" takes this
      // path.
      answer(aResolveRequest, resolved == null ? null : new IResolution()
        {
        public IEndpoint getEndpoint()
          {
          return resolved;
          }

        public IIdentifier getEndpointIdentifier()
          {
          // resolved is never null here, so anything other than HELLO must be LENGTH.
          return new Name(resolved == HELLO ? "endpoint:hello" : "endpoint:length");
          }

        public IRequestScopeLevel getScope()
          {
          // The endpoint keeps the scope of the request it was resolved for.
          return toResolve.getRequestScope();
          }
        });
      }

    public boolean isCommissioned()
      {
      return true;
      }

    public ClassLoader getClassLoader()
      {
      return Example.class.getClassLoader();
      }

    public IIdentifier getIdentifier()
      {
      // Each call builds a new Name; records compare by value, so the identifiers are equal.
      return new Name("space:example");
      }

    public IVersion getVersion()
      {
      return new Version(1);
      }

    public void onDecommissionSpace()
      {
      System.out.println("space decommissioned");
      }
    }

  static IRequest request(String aName, Class aClass, IRequestor aRequestor, ISpaceWithIdentity aSpace)
    {
    // Verb 1 with no parent, no values and empty headers, so priority is the default 1; the scope
    // is one level holding aSpace, depth 1.
    return new RequestImpl(1, new Name(aName), new RequestScopeLevelImpl(aSpace, null), aRequestor, aClass, null,
      new RequestResponseFieldsImpl(0), new Object[0]);
    }

  public static void main(String[] aArgs) throws Exception
    {
    Kernel kernel = new Kernel();
    MapConfiguration config = new MapConfiguration();
    // Both settings must be in the map before setConfiguration hands it to the kernel.
    config.mValues.put("dorvitor.instance.version.major", "1");
    config.mValues.put("dorvitor.instance.version.minor", "0");
    kernel.setConfiguration(config);
    kernel.setLogger(new ConsoleLogger());
    ISpaceWithIdentity space = new ExampleSpace();
    kernel.register(space);
    // The kernel reaches state 2 only through state 1, the same order used again when resuming
    // below.
    kernel.setState(1);
    kernel.setState(2);

    // A null requestor suffices because the synchronous call supplies its own.
    IResponse response = kernel.synchronousRequest(request("hello", String.class, null, space));
    System.out.println("synchronous: " + response.getRepresentation());

    // Without the latch main could move on before the asynchronous response is printed.
    final CountDownLatch done = new CountDownLatch(1);
    IRequestor printer = new IRequestor()
      {
      public void onResponse(IResponse aResponse)
        {
        System.out.println("asynchronous: " + aResponse.getRepresentation());
        done.countDown();
        }
      };
    kernel.onAsyncRequest(request("hello", String.class, printer, space));
    done.await();

    // HELLO answers a String, so an Integer comes back only through a verb 32 request, which
    // ExampleSpace maps to LENGTH: "Hello, hello" gives 12.
    response = kernel.synchronousRequest(request("hello", Integer.class, null, space));
    System.out.println("transrepted to Integer: " + response.getRepresentation());

    try
      {
      // "missing" resolves to no endpoint, so the call throws instead of returning.
      kernel.synchronousRequest(request("missing", String.class, null, space));
      }
    catch (IDorviTorException e)
      {
      System.out.println("does not resolve:\n" + Utils.throwableToString(e));
      }

    kernel.setState(3);
    System.out.println("paused: external requests wait");
    final CountDownLatch external = new CountDownLatch(1);
    Thread transport = new Thread()
      {
      public void run()
        {
        try
          {
          // this, the transport thread, is passed as the transport alongside the space the request
          // came in through.
          IResponse r = kernel.synchronousExternalRequest(request("hello", String.class, null, space), this, space);
          System.out.println("external, after resume: " + r.getRepresentation());
          }
        catch (IDorviTorException e)
          {
          System.out.println("external refused: " + e.getId());
          }
        external.countDown();
        }
      };
    transport.start();
    // Gives the transport thread time to reach the kernel and start waiting before the state
    // changes.
    Thread.sleep(200);
    // a paused kernel resumes through stopped and started to running
    kernel.setState(0);
    kernel.setState(1);
    kernel.setState(2);
    System.out.println("resumed");
    // main continues only after the external request has been answered or refused.
    external.await();

    // State 3 is entered before 0, the same path from running to stopped used above; the
    // registered spaces are decommissioned afterwards.
    kernel.setState(3);
    kernel.setState(0);
    kernel.decommisionAll();
    System.out.println("stopped");
    }
  }
