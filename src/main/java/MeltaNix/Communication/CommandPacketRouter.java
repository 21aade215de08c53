/*
 * Links the PC to UnitCore with line-delimited JSON over TCP. Serve reads each accepted
 * connection: reply packets complete the futures that Request registered in a shared map, and
 * command packets are queued to a per-connection single-thread executor whose Answer runs Execute
 * by reflection and writes back a result or an error. SendEvent and Request write through the
 * writer of the connection accepted last, held in a volatile field. Write locks that writer, so
 * answers and outgoing packets never mix within a line. The Gson built in the constructor serves
 * both directions.
 */
package MeltaNix.Communication;

import ATADevices.ATADisk;
import ATADevices.ReadWritable;
import Common.AtolaLogger;
import Communication.CommunicationClassMapping;
import Communication.CommunicationException;
import Communication.IOtherCommandPacketRouter;
import Communication.Tcp.TcpCommunicationException;
import Communication.Tcp.TcpPacketManager;
import MeltaNix.DrivesMediator;
import MeltaNix.IConnectionCleaner;
import MeltaNix.UnitCore;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the PC's commands on UnitCore: one JSON object a line, each connection's commands in order on
 * a thread of its own (UnitCore's current device is per thread, so per connection). Events and
 * requests to the PC go to the most recent connection.
 */
public class CommandPacketRouter {
    /**
     * How long Request waits for a reply before its get throws a TimeoutException.
     */
    private static final long REQUEST_TIMEOUT_MS = 30000;

    private final IConnectionCleaner __Cleaner;
    private final IOtherCommandPacketRouter __OtherRouter;
    private final Gson __Gson;
    /**
     * Pending requests by id: Request adds and always removes its own entry, and Serve completes
     * it when the reply line arrives.
     */
    private final ConcurrentHashMap<Integer, CompletableFuture<JsonObject>> __Replies = new ConcurrentHashMap<>();
    /**
     * Ids start at 1, rise with each Request and are shared by all connections.
     */
    private final AtomicInteger __LastRequestId = new AtomicInteger();
    /**
     * Set by Serve for each new connection; volatile so threads calling SendEvent or Request see
     * the newest writer.
     */
    private volatile Writer __Out;

    public CommandPacketRouter(DrivesMediator mediator, IConnectionCleaner cleaner, IOtherCommandPacketRouter otherRouter)
            throws TcpCommunicationException {
        __Cleaner = cleaner;
        __OtherRouter = otherRouter;
        // Assigned before Listen is called, so the field is set before any connection can reach
        // Serve.
        __Gson = Gson(mediator);
        // Each accepted connection is handed to Serve; on which thread is up to TcpPacketManager.
        TcpPacketManager.Instance().Listen(this::Serve);
    }

    /**
     * The wire's Gson: a device index stands for a ReadWritable/ATADisk argument; objects written but
     * maps get "$type" (their PC name), field names lose their leading underscores, enums are written as
     * "<PC type name>.<constant>", byte[] and ByteBuffer (its remaining bytes) as base64. An enum is read
     * from its constant's name, alone or after that prefix; an unknown name throws.
     */
    @SuppressWarnings("unchecked")
    static Gson Gson(DrivesMediator mediator) {
        // A disk argument arrives as a JSON integer device index and is looked up through the
        // mediator; an index out of range throws IllegalArgumentException.
        JsonDeserializer<ATADisk> disk = (json, type, context) -> mediator.Disk(json.getAsInt());
        // Gson uses the stripped names both ways, so a __Digest field is written and read as
        // Digest. The enum reader drops everything up to the last dot, so "A.B.Ok" and "Ok" both
        // give Ok. A ByteBuffer is encoded from a duplicate, so its own position does not move.
        return new GsonBuilder()
                .setFieldNamingStrategy(field -> field.getName().replaceFirst("^_+", ""))
                .registerTypeAdapterFactory(new TypeAdapterFactory() {
                    @Override
                    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
                        // The adapter Gson would use without this factory, so the wrapper does not
                        // call itself.
                        TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
                        return new TypeAdapter<T>() {
                            @Override
                            public void write(JsonWriter out, T value) throws IOException {
                                JsonElement tree = delegate.toJsonTree(value);
                                // Arrays, primitives, nulls and Map instances are written as the
                                // delegate made them, without "$type".
                                if (tree.isJsonObject() && !(value instanceof Map)) {
                                    // A fresh object puts "$type" first, followed by the
                                    // delegate's properties in their order.
                                    JsonObject typed = new JsonObject();
                                    typed.addProperty("$type", ClientName(value.getClass()));
                                    tree.getAsJsonObject().entrySet().forEach(e -> typed.add(e.getKey(), e.getValue()));
                                    tree = typed;
                                }
                                // The finished tree is written by Gson's JsonElement adapter, not
                                // by this wrapper.
                                gson.toJson(tree, out);
                            }

                            @Override
                            public T read(JsonReader in) throws IOException {
                                // Reading ignores "$type": the reflective delegate skips
                                // properties that match no field.
                                return delegate.read(in);
                            }
                        };
                    }
                })
                .registerTypeAdapter(byte[].class, new TypeAdapter<byte[]>() {
                    @Override
                    public void write(JsonWriter out, byte[] value) throws IOException {
                        out.value(Base64.getEncoder().encodeToString(value));
                    }

                    @Override
                    public byte[] read(JsonReader in) throws IOException {
                        // The nullSafe wrapper below reads a JSON null as a null array, so
                        // nextString here only meets non-null values.
                        return Base64.getDecoder().decode(in.nextString());
                    }
                }.nullSafe())
                .registerTypeAdapter(ATADisk.class, disk)
                .registerTypeAdapter(ReadWritable.class, disk)
                .registerTypeHierarchyAdapter(Enum.class, (JsonSerializer<Enum<?>>) (value, type, context) ->
                        new JsonPrimitive(ClientName(value.getDeclaringClass()) + "." + value.name()))
                .registerTypeHierarchyAdapter(Enum.class, (JsonDeserializer<Enum<?>>) (json, type, context) ->
                        Enum.valueOf((Class) type, json.getAsString().replaceFirst(".*\\.", "")))
                .registerTypeHierarchyAdapter(ByteBuffer.class, (JsonSerializer<ByteBuffer>) (value, type, context) ->
                        new JsonPrimitive(StandardCharsets.US_ASCII.decode(Base64.getEncoder().encode(value.duplicate())).toString()))
                .create();
    }

    private static String ClientName(Class<?> type) {
        // The PC's name for a Java class, looked up by its fully qualified name.
        return CommunicationClassMapping.ClientName(type.getName());
    }

    /**
     * Reads one connection's lines: replies to requests are handed to the waiting Request, the rest
     * are commands, queued to the connection's command thread.
     */
    private void Serve(Socket socket) {
        // Runs before the new connection is read, so whatever the earlier one left running is
        // dropped first.
        __Cleaner.CleanUpOnConnection();
        // Made per connection; its single thread gives that connection one UnitCore device and
        // in-order answers.
        ExecutorService commands = Executors.newSingleThreadExecutor(r -> new Thread(r, "Commands of " + socket.getRemoteSocketAddress()));
        // Try-with-resources closes the reader and the socket whether the loop ends or throws.
        try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            // From here on, events and requests go to this connection, replacing any earlier one.
            __Out = out;
            // readLine returns null when the PC closes its side, which ends the loop.
            for (String line; (line = in.readLine()) != null; ) {
                try {
                    JsonObject packet = JsonParser.parseString(line).getAsJsonObject();
                    if (packet.has("reply")) {
                        // A reply that no Request waits for, because it timed out or the id is
                        // unknown, completes a throwaway future and is dropped.
                        __Replies.getOrDefault(packet.get("reply").getAsInt(), new CompletableFuture<>()).complete(packet);
                    } else {
                        // Only queued here: this thread keeps reading, so replies to Requests made
                        // by the command thread itself can still arrive.
                        commands.execute(() -> Answer(out, packet));
                    }
                } catch (RuntimeException e) {
                    // Bad JSON, a line that is not an object, or a reply id that is not a number
                    // is answered with an error packet that has no id.
                    JsonObject error = new JsonObject();
                    error.addProperty("error", "Not a packet: " + line);
                    Write(out, error);
                }
            }
            // The PC may close its side after its last command: answer the queued ones first.
            commands.shutdown();
            // Waits without limit, so Serve returns only after the last queued answer has been
            // written.
            commands.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (IOException | InterruptedException e) {
            // A broken connection or an interrupt is logged, not rethrown; the finally still shuts
            // the executor down.
            AtolaLogger.Write(e);
        } finally {
            // Also when the connection broke: the command thread ends after what is queued.
            commands.shutdown();
        }
    }

    /**
     * Copies the command's id into the answer and sets either "result" or "error", never both.
     */
    private void Answer(Writer out, JsonObject packet) {
        JsonObject answer = new JsonObject();
        answer.add("id", packet.get("id"));
        try {
            // A missing "command" or "args" throws here and is answered as an error, like a
            // failing command.
            answer.add("result", __Gson.toJsonTree(Execute(packet.get("command").getAsString(), packet.getAsJsonArray("args"))));
        } catch (Throwable e) {
            // Method.invoke wraps the command's own exception, so its cause is reported; a cause
            // without a message is sent as its class name.
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            answer.addProperty("error", Objects.toString(cause.getMessage(), cause.getClass().getName()));
        }
        try {
            // A failed write is only logged, because the command has already run.
            Write(out, answer);
        } catch (IOException e) {
            AtolaLogger.Write(e);
        }
    }

    /**
     * Invokes the UnitCore method (package-private ones too) of that name and argument count with
     * the arguments converted to its declared parameter types.
     */
    private Object Execute(String command, JsonArray args) throws Exception {
        // getDeclaredMethods has no set order, so among overloads with the same name and count,
        // whichever is met first is used.
        for (Method method : UnitCore.class.getDeclaredMethods()) {
            if (method.getName().equals(command) && method.getParameterCount() == args.size()
                    && !Modifier.isPrivate(method.getModifiers())) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    // Generic parameter types let Gson fill parameterized types such as a List of
                    // a given element type; an argument of the wrong shape throws before invoke.
                    values[i] = __Gson.fromJson(args.get(i), method.getGenericParameterTypes()[i]);
                }
                // Needed so package-private methods can be called from this other package.
                method.setAccessible(true);
                // Calls the UnitCore singleton; a void method gives null, which becomes a JSON
                // null result.
                return method.invoke(UnitCore.Instance(), values);
            }
        }
        // Commands that UnitCore lacks go to the other router, when there is one.
        if (__OtherRouter != null) {
            return __OtherRouter.Execute(command, args);
        }
        throw new CommunicationException("No command " + command + " with " + args.size() + " arguments");
    }

    private static void Write(Writer out, JsonObject packet) throws IOException {
        // Locks the writer itself, so the command thread and callers of SendEvent or Request never
        // interleave their lines.
        synchronized (out) {
            // JsonObject's toString gives compact JSON with newlines escaped, so each packet is
            // exactly one line.
            out.write(packet + "\n");
            out.flush();
        }
    }

    private void Send(JsonObject packet, Object[] args) throws IOException {
        // Read once, so a new connection cannot swap the writer between the check and the write.
        Writer out = __Out;
        if (out == null) {
            throw new IOException("The PC is not connected");
        }
        // The varargs become the "args" array, each element written with the wire's adapters.
        packet.add("args", __Gson.toJsonTree(args));
        Write(out, packet);
    }

    /**
     * Tells the PC: an {"event":name,"args":[...]} line that needs no answer.
     */
    public void SendEvent(String name, Object... args) {
        JsonObject packet = new JsonObject();
        packet.addProperty("event", name);
        try {
            // A lost event is only logged, since nothing waits for it.
            Send(packet, args);
        } catch (IOException e) {
            AtolaLogger.Write(e);
        }
    }

    /**
     * Asks the PC with a {"request":id,"name":name,"args":[...]} line and waits for its reply's result;
     * a reply with an error, or none in time, throws.
     */
    public JsonElement Request(String name, Object... args) throws Exception {
        int id = __LastRequestId.incrementAndGet();
        CompletableFuture<JsonObject> reply = new CompletableFuture<>();
        // Registered before sending, so even a fast reply finds its future.
        __Replies.put(id, reply);
        try {
            JsonObject packet = new JsonObject();
            packet.addProperty("request", id);
            packet.addProperty("name", name);
            Send(packet, args);
            // Throws TimeoutException when no reply comes within REQUEST_TIMEOUT_MS.
            JsonObject answer = reply.get(REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (answer.has("error")) {
                throw new CommunicationException(name + ": " + answer.get("error").getAsString());
            }
            // A reply without "result" returns null.
            return answer.get("result");
        } finally {
            // Removed on every path, so a reply arriving after a timeout is dropped by Serve.
            __Replies.remove(id);
        }
    }

    public void Stop() {
        try {
            // Closing the listener is left to the shared TcpPacketManager; an IOException is only
            // logged.
            TcpPacketManager.Instance().Close();
        } catch (IOException e) {
            AtolaLogger.Write(e);
        }
    }
}
