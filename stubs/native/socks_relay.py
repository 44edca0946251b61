# Stand-in core shared by the engine stand-ins (libxray.so, libck-client.so): a local SOCKS5
# server (no auth, CONNECT only) that carries every stream to ONE upstream address, the VPN server
# named in the engine's config, instead of speaking the real protocol. The destination asked for
# in CONNECT is never dialled, so only the configured server (pointed at this machine by the app's
# server setting) is contacted.
import socket
import struct
import threading


def _pipe(src, dst):
    try:
        while True:
            data = src.recv(65536)
            if not data:
                break
            dst.sendall(data)
    except OSError:
        pass
    finally:
        for s in (src, dst):
            try:
                s.shutdown(socket.SHUT_RDWR)
            except OSError:
                pass


def _read(sock, n):
    buf = b""
    while len(buf) < n:
        chunk = sock.recv(n - len(buf))
        if not chunk:
            raise OSError("closed")
        buf += chunk
    return buf


def _handle(client, upstream):
    try:
        ver, nmethods = _read(client, 2)
        _read(client, nmethods)
        client.sendall(b"\x05\x00")
        ver, cmd, _, atyp = _read(client, 4)
        if atyp == 1:
            _read(client, 4)
        elif atyp == 3:
            _read(client, _read(client, 1)[0])
        elif atyp == 4:
            _read(client, 16)
        _read(client, 2)
        if cmd != 1:
            client.sendall(b"\x05\x07\x00\x01" + b"\x00" * 6)
            client.close()
            return
        try:
            remote = socket.create_connection(upstream, timeout=5)
            remote.settimeout(None)
        except OSError:
            client.sendall(b"\x05\x05\x00\x01" + b"\x00" * 6)
            client.close()
            return
        client.sendall(b"\x05\x00\x00\x01" + socket.inet_aton("0.0.0.0") + struct.pack(">H", 0))
        threading.Thread(target=_pipe, args=(remote, client), daemon=True).start()
        _pipe(client, remote)
    except OSError:
        client.close()


def _hand_on(client, upstream):
    # The upstream is itself a SOCKS5 server: the client's whole conversation goes to it.
    try:
        remote = socket.create_connection(upstream, timeout=5)
        remote.settimeout(None)
    except OSError:
        client.close()
        return
    threading.Thread(target=_pipe, args=(remote, client), daemon=True).start()
    _pipe(client, remote)


def serve(listen_host, listen_port, upstream, chained=False):
    srv = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    srv.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    srv.bind((listen_host, listen_port))
    srv.listen(64)
    print(f"stand-in SOCKS5 on {listen_host}:{listen_port} -> {upstream[0]}:{upstream[1]}", flush=True)
    while True:
        client, _ = srv.accept()
        threading.Thread(target=_hand_on if chained else _handle, args=(client, upstream), daemon=True).start()
