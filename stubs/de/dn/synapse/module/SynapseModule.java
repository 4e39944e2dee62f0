package de.dn.synapse.module;

/** Stand-in for the host desktop's module contract: the host starts a module once and stops it at the end. */
public interface SynapseModule {

    void start(ModuleContext context);

    void stop();
}
