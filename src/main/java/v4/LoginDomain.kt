package v4

/**
 * The customer-management domains a login can belong to, by their code.
 */
enum class LoginDomain(val code: String) {
    SPIEGEL("spiegel"),
    MANAGER("manager"),
    ELF_FREUNDE("elf_freunde"),
    EFFILEE("effilee"),
    ;

    companion object INSTANCE {
        fun fromCode(code: String?): LoginDomain? = entries.firstOrNull { it.code == code }
    }
}
