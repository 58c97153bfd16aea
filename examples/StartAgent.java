import com.melsaro.javashared.agentloader.AgentBootstrap;

/**
 * Plays the part of the tool's native hook: starts one agent inside this JVM and prints it.
 * Usage: StartAgent <tool folder> <agent jar>
 */
public class StartAgent
{
    public static void main(String[] args)
    {
        // This object is the client, so the agent's loader delegates to the loader of this
        // example, whose class path holds JavaShared.
        Object agent = AgentBootstrap.startAgent(args[0], args[1], new StartAgent());
        System.out.println("Agent: " + agent);
    }
}
