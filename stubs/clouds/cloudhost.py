"""Stand-in hosts as cloud instances, shared by the cloud API stand-ins in this folder: an
instance is a host of stubs/hosts/cirya-hosts that lets in the first user of its cloud-config
user data (another name of root) with that user's keys."""
import os, re, subprocess, threading

HOSTS = os.path.join(os.path.dirname(os.path.realpath(__file__)), "..", "hosts", "cirya-hosts")
host_lock = threading.Lock()


def cloud_config_user(text):
    """The first user of a cloud-config and its ssh_authorized_keys; no user ("") when none."""
    user = re.search(r"^\s*-\s*name:\s*(\S+)", text, re.M)
    return (user.group(1) if user else ""), re.findall(r"^\s*-\s*(ssh-\S+ \S+.*)$", text, re.M)


def start_host(host, keydir, user, keys):
    """Brings host HOST up, letting in USER with KEYS; whether it answers ssh."""
    os.makedirs(keydir, exist_ok=True)
    with open(os.path.join(keydir, "authorized_keys"), "w") as f:
        f.write("".join(k.strip() + "\n" for k in keys))
    with host_lock:
        return subprocess.run([HOSTS, "add", str(host), keydir, "", user], capture_output=True).returncode == 0


def stop_host(host):
    with host_lock:
        subprocess.run([HOSTS, "del", str(host)], capture_output=True)
