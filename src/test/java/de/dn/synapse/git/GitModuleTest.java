package de.dn.synapse.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.module.ModuleContext;

import java.nio.file.Path;
import java.util.List;

import org.eclipse.jgit.util.SystemReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GitModuleTest {

    @Test
    void startRegistersCommandAndAppAndStopRestoresTheReader(@TempDir Path data) {
        SystemReader before = SystemReader.getInstance();
        ModuleContext context = new ModuleContext(new Kernel(data, "localhost"));
        GitModule module = new GitModule();
        module.start(context);
        assertEquals(List.of("git"), List.copyOf(context.commands().keySet()));
        assertEquals("git", context.apps().get(0).id());
        assertNotSame(before, SystemReader.getInstance());
        module.stop();
        assertSame(before, SystemReader.getInstance());
    }
}
